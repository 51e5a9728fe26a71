/*
 * Keeps all state, in static fields, for four activities of the current player. The first is a
 * two-side round with registration, running and finished phases, team points and kills. The second
 * is an automated fight between two entries from BossSaveStore, which the player can enter on the
 * arena screen. The third is a timed candy battle on screens 130–133, and the fourth is a cave
 * with five bosses that trade hits with the player and end in a card-flip reward. forceStart
 * advances every deadline on each call, while onScreenChange, onPlayerReturn and
 * handlePendingLeave adjust state and status when the player moves or dies. reset and
 * syncPlayerState clear the activities back to their idle values.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class BattleManager {

    static final int MODE_NONE  = 0;
    static final int MODE_ONE   = 1;
    static final int MODE_TWO   = 2;
    static final int MODE_THREE = 3;

    /**
     * Tier values stored in LEVEL_TIER by openRegistration: LOW for levels 30–50, MID for 70–90,
     * HIGH for any other level; under HIGH, sendAction applies no level check and recordHit awards
     * no points.
     */
    static final int LEVEL_LOW  = 0;
    static final int LEVEL_MID  = 1;
    static final int LEVEL_HIGH = 2;
    /**
     * Written into team, side, screen and coordinate fields on reset; after the byte or short
     * casts these fields still read -1.
     */
    static final int NO_VALUE   = -1;

    private static final int SHORT_TIMER_SECS = 30 * 60;
    private static final int LONG_TIMER_SECS  = 60 * 60;
    /**
     * isBattleTile treats every map from 98 through 104 as a battle tile; 98 and 104 are the two
     * team entry tiles, and canEnterArea keeps each team off the other team's one.
     */
    private static final int PORT_A_TILE      = 98;
    private static final int PORT_B_TILE      = 104;
    private static final int ZONE_FOUR        = 4;
    private static final int ZONE_FIVE        = 5;
    private static final int ZONE_NONE        = 0;
    /**
     * recordHit adds to KILLS_A or KILLS_B only when the reported map is 98 or 99.
     */
    private static final int TILE_A           = 98;
    private static final int TILE_B           = 99;
    /**
     * Item granted in bulk by claimChampionReward; the count there is the player's score divided
     * by SCORE_THRESHOLD.
     */
    private static final int REWARD_ITEM      = 845;
    private static final int REWARD_ITEM_LOW  = 541;
    private static final int REWARD_ITEM_HIGH = 542;
    /**
     * Screen used for the automated fight and for duels; canMoveTo, onScreenChange and
     * onPlayerReturn all branch on it.
     */
    private static final int SCREEN_ARENA     = 160;
    private static final int DEFAULT_ZERO     = 0;
    private static final int TEN_MIN_SECS     = 10 * 60;
    private static final int TEN              = 10;
    /**
     * Serves three timings: the 500 ms gap between automated battle turns, the registration span
     * (500 × 3600 ms = 1,800,000 ms, i.e. 30 minutes), and the 5 seconds (10 × 500 ms) after the
     * last card flip before the card phase closes.
     */
    private static final long SHORT_DELAY_MS  = 500L;
    /**
     * isKiteScreen accepts the whole range from SCREEN_KITE_A to SCREEN_KITE_D, so screens 130,
     * 131, 132 and 133 all count.
     */
    private static final int SCREEN_KITE_A = 130;
    private static final int SCREEN_KITE_B = 131;
    private static final int SCREEN_KITE_C = 132;
    private static final int SCREEN_KITE_D = 133;
    /**
     * Length of one candy battle: 1800 seconds, both as its deadline and as the value sent by
     * sendTradeLimit.
     */
    private static final int ROUND_SECS = 30 * 60;

    private static final int TWENTY = 20;

    // ===== HALLOWEEN: HANG NYMOZ MINI-EVENT =====
    private static final int SCREEN_NYMOZ     = 176;
    /**
     * One hour: the cave's opening length, the running phase of a round, and, times 24, the expiry
     * of the bonus reward item.
     */
    private static final int HOUR_SECS        = 60 * 60;
    private static final int MINUTE_SECS      = 60;
    /**
     * Every boss starts at 80,000,000 HP; sendBossInfo also writes this value as the maximum next
     * to the current HP.
     */
    private static final int BOSS_HP_MAX      = 80000000;
    private static final int BOSS_HP_UNIT     = 10000000;
    /**
     * Base damage a boss hit deals to the player before the level scaling in tickNymoz.
     */
    private static final int BONUS_BASE       = 50000;
    private static final int THOUSAND         = 1000;
    /**
     * Reward gate of 200 points; open and claimChampionReward compare both calcPlayerScore and the
     * round points against it.
     */
    private static final int SCORE_THRESHOLD  = 200;
    private static final int PARTY_TIMER      = 300;
    /**
     * Retry delay after BossSaveStore.attack reports a negative result, shorter than the normal
     * 500 ms turn gap.
     */
    private static final int TIMER_BATTLE     = 100;
    /**
     * Gap between boss turns in the cave; bosses take turns in order, so with five bosses each one
     * acts at most every 500 ms.
     */
    private static final int TIMER_NYMOZ      = 100;
    /**
     * Skill level used both to prepare boss casts and to look up their effect chance in
     * applyCastEffect.
     */
    private static final int ENCOUNTER_LEVEL  = 12;
    /**
     * Sent as the only payload byte of packet 30 when the card phase starts; sendCardPick also
     * halves it to 19 to size its buffer.
     */
    private static final int SPIN_DIALOG_CODE = 38;
    private static final int ITEM_PACKET_CODE= -72; // gói 0xB8 cho dữ liệu thẻ
    /**
     * Must equal the sum of CARD_GROUP_WEIGHTS
     * (20000+20000+40000+20000+20000+40000+20000+2000+1000+1000+100+50+10+1 = 184161). If it were
     * larger, tickets past the sum would fall to the last group. If it were smaller, the last
     * groups could never be drawn.
     */
    private static final int DRAW_SEED       = 184161;

    // ID boss Nymoz: {Shin Ah, Vô Diện, Oni, Kuma, Inu}
    private static final int[] BOSS_IDS = {
            -9999, -9998, -9997, -9996, -9995
    };
    /**
     * BOSS_IDS, BOSS_NAMES, BOSS_ITEM_IDS, BOSS_X and BOSS_Y are indexed together by boss index
     * 0–4. Loops run to BOSS_HP.length, which is sized from BOSS_IDS, so every one of these arrays
     * must keep the same length.
     */
    private static final String[] BOSS_NAMES = {
            "Shin Ah", "Vô Diện", "Oni", "Kuma", "Inu"
    };
    /**
     * Each boss's entry is written into slot 8 of the ten trailing shorts in sendBossInfo.
     */
    private static final short[] BOSS_ITEM_IDS = {50, 51, 52, 53, 54};
    /**
     * Fixed boss positions: they serve as the boss end of range checks in both directions,
     * player-to-boss in onNymozHit and boss-to-player in tickNymoz.
     */
    private static final short[] BOSS_X = {100, 460, 630, 275, 160};
    private static final short[] BOSS_Y = {120, 120, 408, 336, 576};

    // Các kỹ năng boss dùng để tấn công người chơi
    private static final int[] SPAWN_TYPES = {79, 80, 81, 82, 83, 84};

    // Vật phẩm có thể nhận khi lật hình và số lượng tương ứng
    private static final int[] CARD_IDS = {
            807, 808, 809, 810, 811, 812, 813, 611, 612, 383, 1073, 1072, 384, 385
    };
    /**
     * flipCard passes the entry at the drawn index as the amount of the matching CARD_IDS item, so
     * a drawn 611 gives 10 of it. CARD_IDS, this array and CARD_GROUP_WEIGHTS must have the same
     * length, because one index drawn from the group weights selects from all three.
     */
    private static final int[] CARD_WEIGHTS = {
            100, 100, 100, 100, 100, 100, 100, 10, 10, 1, 1, 1, 1, 1
    };
    // Trọng số rút thẻ bài (tổng = 184161)
    private static final int[] CARD_GROUP_WEIGHTS = {
            20000, 20000, 40000, 20000, 20000, 40000, 20000, 2000, 1000, 1000, 100, 50, 10, 1,
    };

    // ===== Chiến trường =====
    private static int ROUND_PHASE = -1;
    /**
     * Starts at HIGH, and reset returns it there; only openRegistration changes it, based on the
     * registering player's level.
     */
    private static int LEVEL_TIER = 2;
    /**
     * Team round points; recordHit adds to them only while ROUND_PHASE is 1.
     */
    private static int SCORE_A;
    private static int SCORE_B;
    /**
     * Kills on tiles 98 and 99; calcPlayerScore turns each one into 500 points, added for one team
     * and subtracted for the other.
     */
    private static int KILLS_A;
    private static int KILLS_B;
    /**
     * Registrations per team in the current round; sendAction uses them to put each new player on
     * the smaller side.
     */
    private static int PICKS_A;
    private static int PICKS_B;
    /**
     * Identifies the current round. A player's battle fields count only when battleStamp equals
     * it, so a registration from an earlier round is treated as no registration.
     */
    private static long CHAMPION_STAMP;
    /**
     * Deadline of the current phase: 30 minutes after registration opens, one hour after the round
     * starts, and 0 once the round is finished.
     */
    private static long PHASE_DEADLINE;

    // ===== Trận đấu phe =====
    private static boolean BATTLE_OPEN;
    /**
     * True for a fight created by startBattle with an outside key, false for one loaded locally by
     * loadBattleState; tickBattle only runs turns for the local kind.
     */
    private static boolean BATTLE_STARTED;
    /**
     * Set once a result is decided; tickBattle then waits for NEXT_TICK_DEADLINE before tearing
     * the fight down.
     */
    private static boolean BATTLE_PAUSED;
    private static int BATTLE_KEY;
    private static int TEAM_A_ID;
    private static int TEAM_B_ID;
    /**
     * Remaining HP of each side, starting from BossSaveStore.getHp; tickBattle lowers them and
     * clamps them at 0.
     */
    private static int TEAM_A_SCORE;
    private static int TEAM_B_SCORE;
    /**
     * Even values let side A attack and odd values let side B attack; the value after incrementing
     * is passed to BossSaveStore.attack.
     */
    private static int TURN_COUNT;
    private static String NAME_A = "";
    private static String NAME_B = "";
    /**
     * While the fight runs, this is its overall end time; once paused, it is the teardown time.
     * battleRemainingSecs reports whichever applies.
     */
    private static long NEXT_TICK_DEADLINE;
    /**
     * Earliest time for the next automated turn; 0 for fights from startBattle, which never run
     * turns.
     */
    private static long NEXT_ROUND_TICK;
    /**
     * Set by handleEnterPacket; KITE_MATCH_ID holds the zone id at entry, and the arena checks
     * compare it with the current zone.
     */
    private static boolean IN_KITE_FIGHT;
    private static int KITE_MATCH_ID;
    /**
     * Map the player entered from, one of 1, 27 or 72, which endKiteMatch returns them to.
     */
    private static int KITE_SIDE;
    // ===== Chiến trường kẹo =====
    private static boolean CANDY_ACTIVE;
    /**
     * Candy side 0 or 1, taken from the zone id; it chooses the start screen and status 4 or 5,
     * and resetCandy sets it to -1.
     */
    private static byte CANDY_SIDE;
    /**
     * Screen and position where the candy battle was started, restored by endCandyBattle.
     */
    private static int CANDY_SCREEN;
    private static short CANDY_X;
    private static short CANDY_Y;
    private static long CANDY_DEADLINE;

    // ===== Hang Nymoz =====
    private static boolean NYMOZ_ACTIVE;
    /**
     * Set once all bosses are dead; it blocks further hits and boss turns while the card phase
     * runs.
     */
    private static boolean NYMOZ_DONE;
    private static boolean NYMOZ_SPIN_READY;
    /**
     * Zone id at opening; flipCard accepts flips only in this zone.
     */
    private static int NYMOZ_MATCH_ID;
    /**
     * Screen the cave was opened from; closeNymoz returns the player there, passing it through
     * validReturnMap.
     */
    private static int NYMOZ_SCREEN;
    /**
     * One hour after opening, cut to one minute after the last boss dies; tickNymoz closes the
     * cave when it passes.
     */
    private static long NYMOZ_DEADLINE;
    private static long NYMOZ_TICK;
    private static long NYMOZ_SPIN_DEADLINE;
    /**
     * Index of the boss whose turn is next; it cycles 0 through 4.
     */
    private static int NYMOZ_NEXT_BOSS;
    private static int NYMOZ_SPINS_LEFT;
    /**
     * Shared linear congruential state for every roll in the cave and for card draws. Each roll
     * advances it, so the order of calls changes later results. resetNymozState sets it to 1.
     */
    private static int RANDOM_STATE;
    private static final int[] BOSS_HP = new int[BOSS_IDS.length];
    /**
     * Flattened 5 × 6 table of ready times, one per boss and skill. The index is boss × 6 + skill,
     * so boss 2 with skill index 3 uses entry 15.
     */
    private static final long[] BOSS_COOLDOWN = new long[BOSS_IDS.length * SPAWN_TYPES.length];

    /**
     * All members are static; the class is never instantiated.
     */
    private BattleManager() {
    }

    /**
     * Returns the round, the automated fight, the kite match, the candy battle and the cave to
     * their idle values. No player fields are touched here; syncPlayerState clears those.
     */
    static void reset() {
        // -1 means no round exists: open reports that there is no data, and isBattleTileActive
        // returns false.
        ROUND_PHASE = -1;
        LEVEL_TIER = LEVEL_HIGH;
        SCORE_A = 0;
        SCORE_B = 0;
        KILLS_A = 0;
        KILLS_B = 0;
        PICKS_A = 0;
        PICKS_B = 0;
        CHAMPION_STAMP = 0L;
        PHASE_DEADLINE = 0L;
        resetAll();
        resetCandy();
        resetNymozState();
    }

    /**
     * Clears the current player's round registration and ends the candy battle and the cave,
     * whatever screen the player is on. Only when the player stands on a battle tile, the city
     * screen 110, the arena, a kite screen or the cave is the player then moved to an ordinary map
     * and refreshed.
     */
    static void syncPlayerState() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();

        boolean battleTile = isBattleTile(me.mapId);
        boolean cityScreen = me.mapId == 110 || me.mapId == SCREEN_ARENA;
        boolean kiteScreen = isKiteScreen(me.mapId);
        boolean nymozScreen = me.mapId == SCREEN_NYMOZ;
        // Chooses the exit by the current screen: battle tiles use the battle return map, and
        // anything else uses the saved map, which BattleMenu keeps outside screens 110 and 161.
        int targetMap = battleTile
                ? me.battleReturnMap
                : me.savedMapId;

        // These resets run before the early return, so a player on an ordinary map also loses
        // their registration and any candy or cave run.
        resetPlayerBattle(me);
        resetCandy();
        resetNymozState();

        if (!battleTile && !cityScreen && !kiteScreen && !nymozScreen) {
            return;
        }

        // Fallback chain: a battle-return map that is itself forbidden, such as 104, gives way to
        // savedMapId, and if that is forbidden too, for example 160, the player goes to map 22 at
        // (228, 192).
        if (isInvalidMap(targetMap)) {
            targetMap = me.savedMapId;
        }
        if (isInvalidMap(targetMap)) {
            targetMap = 22;
        }

        me.mapId = targetMap;
        me.posX = (short) mapX(targetMap);
        me.posY = (short) mapY(targetMap);

        // Revives and heals players leaving a special screen, and any dead player, so they do not
        // arrive dead on the normal map.
        if (cityScreen || kiteScreen || nymozScreen || me.dead) {
            clearPendingAndRefresh(me);
        }
        me.inDuel = false;
        ServerMessageHandler.clearStatusByte(me);
        ServerMessageHandler.resetZoneSlot();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Registers the current player for the round if needed, picks their side, and teleports them
     * to that side's entry tile, then sends their points and the time left. The team argument is
     * only used to refuse a side change; the fee argument is not read.
     */
    static void sendAction(int team, int fee) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // With no round, or a finished one, the first caller opens a new registration, and their
        // level sets the tier for everyone.
        if (ROUND_PHASE == -1 || ROUND_PHASE == 2) {
            openRegistration(me.level);
        }

        // Under LOW only levels 30–50 pass, and under MID only 70–90; a level-59 player is refused
        // in both tiers.
        if ((LEVEL_TIER == LEVEL_LOW && (me.level < 30 || me.level > 50))
                || (LEVEL_TIER == LEVEL_MID && (me.level < 70 || me.level > 90))) {
            KhanhNguyen9872.sendMessage("Cấp độ không phù hợp");
            return;
        }

        // A player already registered in this round is refused when asking for the other side.
        if (me.battleJoined && me.battleStamp == CHAMPION_STAMP && me.battleTeam != team) {
            KhanhNguyen9872.sendMessage("Không thể chọn phe khác");
            return;
        }

        // Once the round is running (phase 1), only players registered in this round may enter.
        if (ROUND_PHASE == 1 && (!me.battleJoined || me.battleStamp != CHAMPION_STAMP)) {
            KhanhNguyen9872.sendMessage("Con chưa đăng ký tham gia");
            return;
        }

        // Người mới được xếp vào phe đang ít người hơn
        byte joinedTeam;
        // Players already registered keep their side. During registration, new players get the
        // smaller side: with PICKS_A = 3 and PICKS_B = 2 they go to side 1, and with a 2–2 tie
        // they go to side 0.
        if (ROUND_PHASE != 0 || (me.battleJoined && me.battleStamp == CHAMPION_STAMP)) {
            joinedTeam = me.battleTeam;
        } else if (PICKS_A > PICKS_B) {
            joinedTeam = 1;
        } else {
            joinedTeam = 0;
        }

        // First entry in this round: the player's counters are zeroed and stamped with
        // CHAMPION_STAMP, so recordHit and the reward checks recognise them, and the side's pick
        // count goes up by one.
        if (!me.battleJoined || me.battleStamp != CHAMPION_STAMP) {
            me.battleJoined = true;
            me.battleTeam = joinedTeam;
            me.battlePoints = 0;
            me.battleRoundPoints = 0;
            me.battleDeaths = 0;
            me.battleRewarded = false;
            me.battleStamp = CHAMPION_STAMP;
            if (joinedTeam == 0) {
                PICKS_A++;
            } else {
                PICKS_B++;
            }
        }

        // Any side other than 0 or 1 stops here, before the return position is saved or any
        // teleport.
        if (joinedTeam < 0 || joinedTeam > 1) {
            return;
        }

        // Only saved when coming from outside the battle tiles, so moving between tiles does not
        // overwrite the way home.
        if (!isBattleTile(me.mapId)) {
            me.battleReturnMap = me.mapId;
            me.battleReturnX = me.posX;
            me.battleReturnY = me.posY;
        }

        if (joinedTeam == 0) {
            KhanhNguyen9872.switchMap(PORT_A_TILE, PORT_B_TILE, 336);
        } else {
            KhanhNguyen9872.switchMap(PORT_B_TILE, PORT_B_TILE, 240);
        }

        // Sends the player's current points and the seconds left in the phase, computed by
        // remainingRoundSecs.
        sendCandyGainPacket();
        KhanhNguyen9872.sendTradeLimit(remainingRoundSecs());
    }

    /**
     * Starts a new round in the registration phase: it sets the tier from the given level, zeroes
     * the team counters, stamps the round, and sets the 30-minute deadline before forceStart moves
     * to phase 1.
     */
    private static void openRegistration(int level) throws Exception {
        ROUND_PHASE = 0;
        if (level >= 30 && level <= 50) {
            LEVEL_TIER = LEVEL_LOW;
        } else if (level >= 70 && level <= 90) {
            LEVEL_TIER = LEVEL_MID;
        } else {
            LEVEL_TIER = LEVEL_HIGH;
        }
        SCORE_A = 0;
        SCORE_B = 0;
        KILLS_A = 0;
        KILLS_B = 0;
        PICKS_A = 0;
        PICKS_B = 0;
        CHAMPION_STAMP = System.currentTimeMillis();
        // resetPlayerBattle sets a player's stamp to 0. A round stamp of 0 would make reset
        // players look registered, so it is bumped to 1.
        if (CHAMPION_STAMP == 0L) {
            CHAMPION_STAMP = 1L;
        }
        PHASE_DEADLINE = CHAMPION_STAMP + SHORT_DELAY_MS * 3600L;
        KhanhNguyen9872.sendCommand("Chiến trường đã mở cửa điểm danh");
    }

    /**
     * Advances the automated fight first so that an expired one is cleared. If no fight is open,
     * it tries to load one, then sends either a single 0 byte (none) or the bytes 1, 0 followed by
     * both side names.
     */
    static void sendBattleInfo() throws Exception {
        tickBattle(System.currentTimeMillis());
        if (!BATTLE_OPEN) {
            loadBattleState();
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream(48);
        DataOutputStream out = new DataOutputStream(raw);
        if (!BATTLE_OPEN) {
            out.writeByte(DEFAULT_ZERO);
        } else {
            out.writeByte(1);
            out.writeByte(DEFAULT_ZERO);
            out.writeUTF(NAME_A);
            out.writeUTF(NAME_B);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 100, raw.toByteArray());
    }

    /**
     * Puts the player into the open automated fight on the arena screen, if the request and the
     * player's state allow it.
     */
    static void handleEnterPacket(byte[] data) throws Exception {
        int map = KhanhNguyen9872.getSlot();
        // Only accepted from maps 1, 27 and 72, the same set sanitizeMap keeps, so endKiteMatch
        // returns the player to the map they came from.
        if (map != 1 && map != 27 && map != 72) {
            return;
        }

        tickBattle(System.currentTimeMillis());
        // The request must carry at least one byte, the first one must be 0, and a fight must
        // still be open after the tick.
        if (data == null || data.length == 0 || (data[0] & 0xFF) != 0 || !BATTLE_OPEN) {
            KhanhNguyen9872.sendMessage("Không tìm thấy trận đấu này.");
            return;
        }

        if (KhanhNguyen9872.currentPlayer().inDuel) {
            KhanhNguyen9872.sendMessage("Bạn đang tham gia một trận lôi đài.");
            return;
        }

        IN_KITE_FIGHT = true;
        KITE_MATCH_ID = KhanhNguyen9872.getZoneId();
        KITE_SIDE = map;
        // The x position depends on the zone id's parity: even ids get one entry x and odd ids the
        // other.
        KhanhNguyen9872.switchMap(SCREEN_ARENA, (KITE_MATCH_ID & 1) == 0 ? SCREEN_KITE_A : 635, 360);
        ServerMessageHandler.applyStatus(0);
        KhanhNguyen9872.sendTradeLimit(battleRemainingSecs());
    }

    /**
     * Replaces any fight with one driven from outside: it is keyed by battleId, its side A id is
     * fixed at 0, and it runs no local turns. onBattleReady and onBattleEnd, matching the same
     * key, later close it.
     */
    static void startBattle(int battleId, String teamA, String teamB, int teamBId, long deadline) throws Exception {
        // A locally loaded fight that has not started holds BossSaveStore locks; leaveBattle
        // releases them before the fields are overwritten.
        if (BATTLE_OPEN && !BATTLE_STARTED) {
            leaveBattle();
        }
        BATTLE_OPEN = true;
        BATTLE_STARTED = true;
        BATTLE_PAUSED = false;
        BATTLE_KEY = battleId;
        TEAM_A_ID = 0;
        TEAM_B_ID = teamBId;
        TEAM_A_SCORE = 0;
        TEAM_B_SCORE = 0;
        TURN_COUNT = 0;
        NAME_A = teamA != null ? teamA : "";
        NAME_B = teamB != null ? teamB : "";
        // Until onBattleReady replaces it, this caller-given deadline is what battleRemainingSecs
        // reports to players in the fight.
        NEXT_TICK_DEADLINE = deadline;
        NEXT_ROUND_TICK = 0L;
    }

    /**
     * For the matching started fight, begins a 10-second countdown; once it passes, tickBattle
     * ends the kite match and resets the fight. Calls with any other id are ignored.
     */
    static void onBattleReady(int battleId) throws Exception {
        if (BATTLE_OPEN && BATTLE_STARTED && BATTLE_KEY == battleId) {
            BATTLE_PAUSED = true;
            NEXT_TICK_DEADLINE = System.currentTimeMillis() + TEN * 1000L;
            if (IN_KITE_FIGHT && KhanhNguyen9872.getSlot() == SCREEN_ARENA) {
                KhanhNguyen9872.sendTradeLimit(TEN);
            }
        }
    }

    /**
     * Ends the matching started fight at once: it returns a player in the kite match to their
     * entry map, then clears all fight fields.
     */
    static void onBattleEnd(int battleId) throws Exception {
        if (BATTLE_OPEN && BATTLE_STARTED && BATTLE_KEY == battleId) {
            if (IN_KITE_FIGHT) {
                endKiteMatch();
            }
            resetBattle();
        }
    }

    // Ghi chú: Tải dữ liệu hai phe từ BossSaveStore và khởi tạo trận đấu giữa hai phe.
    private static void loadBattleState() throws Exception {
        // teamA is passed into the second lookup. If either lookup gives 0 or less, nothing is
        // loaded and BATTLE_OPEN stays false.
        int teamA = BossSaveStore.findEntry(14, DEFAULT_ZERO);
        int teamB = BossSaveStore.findEntry(18, teamA);
        if (teamA <= 0 || teamB <= 0 || !BossSaveStore.tryLock(teamA, 1)) {
            return;
        }
        // If B cannot be locked, A is released, so either both entries end up locked or neither
        // does.
        if (!BossSaveStore.tryLock(teamB, 2)) {
            BossSaveStore.release(teamA);
            return;
        }

        BATTLE_OPEN = true;
        BATTLE_STARTED = false;
        BATTLE_PAUSED = false;
        BATTLE_KEY = DEFAULT_ZERO;
        TEAM_A_ID = teamA;
        TEAM_B_ID = teamB;
        // Both sides start with the HP stored for their entry; tickBattle counts these down.
        TEAM_A_SCORE = BossSaveStore.getHp(teamA);
        TEAM_B_SCORE = BossSaveStore.getHp(teamB);
        TURN_COUNT = DEFAULT_ZERO;
        NAME_A = BossSaveStore.getName(teamA);
        NAME_B = BossSaveStore.getName(teamB);
        long now = System.currentTimeMillis();
        // The fight ends as a draw after 10 minutes unless one side reaches 0 first; the first
        // turn comes 500 ms after loading.
        NEXT_TICK_DEADLINE = now + TEN_MIN_SECS * 1000L;
        NEXT_ROUND_TICK = now + SHORT_DELAY_MS;
    }

    /**
     * Starts the candy battle for the current player: it saves their position to return to, takes
     * the side from the zone id, and teleports them to that side's start for 30 minutes. The
     * player is refused only when a candy battle is active and they already stand on a kite
     * screen.
     */
    static void leave() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (CANDY_ACTIVE && isKiteScreen(me.mapId)) {
            KhanhNguyen9872.sendCommand("Bạn đang tham gia chiến trường kẹo.");
            return;
        }
        CANDY_SCREEN = me.mapId;
        CANDY_X = me.posX;
        CANDY_Y = me.posY;
        // Side from the zone id: zone 1 gives (0 & 1) = 0, zone 2 gives 1, and zone 3 gives 0
        // again.
        CANDY_SIDE = (byte) ((KhanhNguyen9872.getZoneId() - 1) & 1);
        CANDY_ACTIVE = true;
        CANDY_DEADLINE = System.currentTimeMillis() + ROUND_SECS * 1000L;
        KhanhNguyen9872.sendCommand("Chiến trường kẹo đã bắt đầu.");
        // These start points match the respawn points that handlePendingLeave uses for screens 131
        // and 132.
        if (CANDY_SIDE == 0) {
            KhanhNguyen9872.switchMap(SCREEN_KITE_B, 35, 360);
        } else {
            KhanhNguyen9872.switchMap(SCREEN_KITE_C, 445, 264);
        }
        KhanhNguyen9872.sendTradeLimit(ROUND_SECS);
    }

    /**
     * Returns the player from the candy battle to the saved screen and position, then clears candy
     * state and status.
     */
    static void endCandyBattle() throws Exception {
        // Proceeds when a battle is active or the player is still on a kite screen, so a player
        // left on one after a reset is still moved out.
        if (!CANDY_ACTIVE && !isKiteScreen(KhanhNguyen9872.getSlot())) {
            return;
        }
        // The saved position is used only when the saved screen passes validSpawnMap unchanged and
        // both coordinates are non-negative. After a reset, CANDY_SCREEN is -1, so this becomes
        // map 22 at (228, 192).
        int map = validSpawnMap(CANDY_SCREEN);
        int x = CANDY_X;
        int y = CANDY_Y;
        if (map != CANDY_SCREEN || x < 0 || y < 0) {
            x = mapX(map);
            y = mapY(map);
        }
        // Cleared before the teleport so that the screen-change handling sees no active candy
        // battle.
        resetCandy();
        ServerMessageHandler.applyStatus(0);
        KhanhNguyen9872.switchMap(map, x, y);
    }

    static boolean isActive() {
        return CANDY_ACTIVE;
    }

    // The player with this id is in the candy battle: it stands on one of its screens, as leave
    // checks before starting another.
    static boolean hasJoined(int playerId) {
        // Only the current player's index can match, so any other id gives false.
        return playerId == KhanhNguyen9872.getCurrentIndex() && isKiteScreen(KhanhNguyen9872.currentPlayer().mapId);
    }

    // Ghi chú: Mở Hang Nymoz (Halloween). Khởi tạo HP, cooldown của 5 boss,
    //          đưa người chơi vào map SCREEN_NYMOZ và gửi danh sách boss.
    static void openNymozCave() throws Exception {
        // Refused unless EventCalendar reports that the event is active.
        if (!EventCalendar.isEvent3Active()) {
            KhanhNguyen9872.sendCommand("Hang Nymoz chỉ mở trong sự kiện Halloween.");
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (NYMOZ_ACTIVE && me.mapId == SCREEN_NYMOZ) {
            KhanhNguyen9872.sendCommand("Bạn đang ở Hang Nymoz.");
            return;
        }

        // The screen the player opened from; closeNymoz later passes it through validReturnMap.
        NYMOZ_SCREEN = me.mapId;
        NYMOZ_ACTIVE = true;
        NYMOZ_DONE = false;
        NYMOZ_SPIN_READY = false;
        NYMOZ_MATCH_ID = KhanhNguyen9872.getZoneId();
        NYMOZ_NEXT_BOSS = DEFAULT_ZERO;
        NYMOZ_SPINS_LEFT = DEFAULT_ZERO;
        NYMOZ_SPIN_DEADLINE = 0L;
        long now = System.currentTimeMillis();
        NYMOZ_DEADLINE = now + HOUR_SECS * 1000L;
        NYMOZ_TICK = now + TIMER_NYMOZ;
        // Seeds the shared random state from the player name's hash, the clock and a fixed
        // constant, so each opening gives a different sequence; it is kept nonzero, matching the 1
        // that resetNymozState uses.
        RANDOM_STATE = me.playerName.hashCode() ^ (int) now ^ 0x4E594D4F;
        if (RANDOM_STATE == 0) {
            RANDOM_STATE = 1;
        }

        for (int i = 0; i < BOSS_HP.length; i++) {
            BOSS_HP[i] = BOSS_HP_MAX;
        }
        for (int i = 0; i < BOSS_COOLDOWN.length; i++) {
            BOSS_COOLDOWN[i] = 0L;
        }

        // Same entry point that handlePendingLeave uses to revive a player inside the cave.
        KhanhNguyen9872.switchMap(SCREEN_NYMOZ, 360, 672);
        sendBossLists();
        KhanhNguyen9872.sendTradeLimit(HOUR_SECS);
    }

    // Ghi chú: Xử lý đòn đánh của người chơi lên boss Nymoz. Không có kỹ năng đang dùng thì chỉ
    //          báo gói có chứa boss hay không. Sát thương = ngẫu nhiên giữa hai mức sát thương,
    //          cộng thêm khi chí mạng, rồi thu nhỏ theo cấp. Khi hết 5 boss thì bắt đầu lật hình.
    static boolean onNymozHit(byte[] packet) throws Exception {
        // false means the hit was not handled here: the cave is not open, the card phase has
        // begun, the player is on another screen, or there is no packet.
        if (!NYMOZ_ACTIVE || NYMOZ_DONE || KhanhNguyen9872.getSlot() != SCREEN_NYMOZ || packet == null) {
            return false;
        }

        // Without a current cast nothing is damaged; the packet is only reported as handled if it
        // names at least one boss.
        SkillManager.SkillCast atk = SkillManager.getCurrentCast();
        if (atk == null) {
            return hasAnyBoss(packet);
        }

        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();

        // First pass: counts live, named, in-range bosses, up to the skill's maxLevel target cap,
        // to decide whether the cast goes ahead at all.
        int inRange = 0;
        for (int i = DEFAULT_ZERO; i < BOSS_HP.length; i++) {
            if (BOSS_HP[i] > DEFAULT_ZERO
                    && containsBoss(packet, BOSS_IDS[i])
                    && CombatMath.inAttackRange(me.entityY & 0xFF, me.posX, me.posY, BOSS_X[i], BOSS_Y[i], atk.power, atk.delay)) {
                inRange++;
                if (inRange >= atk.maxLevel) {
                    break;
                }
            }
        }
        if (!hasAnyBoss(packet)) {
            return false;
        }
        // true with no damage: the packet named bosses, but none could be hit, or castSkill
        // refused the cast.
        if (inRange == 0 || !SkillManager.castSkill(atk)) {
            return true;
        }

        ItemStats.StatSummary stats = ItemStats.getStats(me);
        // A single critical roll covers every target of this hit: with criticalRating 150, rolls
        // 0–149 out of 0–999 crit, 15%.
        boolean crit = stats.criticalRating > randomInRange(THOUSAND);
        int targets = 0;
        // Second pass: hits the first maxLevel qualifying bosses, in index order.
        for (int i = DEFAULT_ZERO; i < BOSS_HP.length && targets < atk.maxLevel; i++) {
            if (BOSS_HP[i] <= DEFAULT_ZERO
                    || !containsBoss(packet, BOSS_IDS[i])
                    || !CombatMath.inAttackRange(me.entityY & 0xFF, me.posX, me.posY, BOSS_X[i], BOSS_Y[i], atk.power, atk.delay)) {
                continue;
            }

            targets++;
            // Miss check: with attackRating 900 the roll is 0–999, and rolls below 400 miss (40%).
            // With attackRating 300 or less the roll is always below 400, so every target misses.
            if (400 > randomInRange(Math.max(1, stats.attackRating + 100))) {
                sendBossDamage(i, DEFAULT_ZERO);
                continue;
            }

            // Base damage is uniform between the two damage stats inclusive: with min 100 and max
            // 150 it is 100 plus a roll of 0–50.
            int dmg = Math.min(stats.maxDamage, stats.minDamage);
            dmg += randomInRange(Math.max(1, Math.max(stats.maxDamage, stats.minDamage) - dmg + 1));
            if (crit) {
                // Critical boost: with dmg 120, crit percent plus bonus 50 and flat 30, it is 120
                // + (120 + 60 + 30) / 3 = 190; results past int range are clamped.
                long boosted = dmg + ((long) dmg + (long) dmg * (stats.critPercent + stats.critPercentBonus) / 100L + stats.critFlat) / 3L;
                dmg = boosted > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) boosted;
            }
            // Scale in percent from level: level 99 gives 6, level 50 gives 6 − 49/40 = 5, and
            // level 10 gives 6 − 89/40 = 4. So 190 × 6 / 100 = 11 damage, and never less than 1.
            int rankScale = 6 - (99 - me.level) / 40;
            long finalDmg = (long) Math.max(1, dmg) * rankScale / 100L;
            dmg = finalDmg < 1L ? 1 : (finalDmg > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) finalDmg);
            // Damage never exceeds remaining HP, so HP lands exactly on 0 at a kill and the defeat
            // check below fires once.
            if (dmg > BOSS_HP[i]) {
                dmg = BOSS_HP[i];
            }
            BOSS_HP[i] -= dmg;
            // Critical hits are reported as negative amounts in the damage packet.
            sendBossDamage(i, crit ? -dmg : dmg);
            if (BOSS_HP[i] == DEFAULT_ZERO) {
                sendBossDefeated(i);
            }
        }

        // The card phase starts only from here, because boss turns never take a boss below 1 HP.
        if (allBossesDead()) {
            startSpin();
        }
        return true;
    }

    /**
     * Appends one 12-byte entry (int id, short x, short y, int hp) for each live boss in the
     * requested list. It returns how many entries were written, and 0 when the cave is closed or
     * the player is elsewhere.
     */
    static int writeBossStatus(DataOutputStream out, int[] requested) throws Exception {
        if (!NYMOZ_ACTIVE || KhanhNguyen9872.getSlot() != SCREEN_NYMOZ) {
            return DEFAULT_ZERO;
        }
        int sent = DEFAULT_ZERO;
        for (int i = DEFAULT_ZERO; i < BOSS_HP.length; i++) {
            // A null request list matches every boss, because containsId returns true on null.
            if (BOSS_HP[i] <= DEFAULT_ZERO || !containsId(requested, BOSS_IDS[i])) {
                continue;
            }
            out.writeInt(BOSS_IDS[i]);
            out.writeShort(BOSS_X[i]);
            out.writeShort(BOSS_Y[i]);
            out.writeInt(BOSS_HP[i]);
            sent++;
        }
        return sent;
    }

    /**
     * Spends one card flip. Nine cards are drawn and the one at the chosen position is granted.
     * The return value is false only when no card phase is running in this zone; every other
     * outcome, including refusals, returns true.
     */
    static boolean flipCard(byte[] data, int selected) throws Exception {
        if (!NYMOZ_SPIN_READY || NYMOZ_MATCH_ID != KhanhNguyen9872.getZoneId()) {
            return false;
        }
        // Missing data or an index outside it is accepted as handled without using a flip.
        if (data == null || selected < 0 || selected >= data.length) {
            return true;
        }
        if (NYMOZ_SPINS_LEFT <= 0) {
            KhanhNguyen9872.sendMessage("Bạn đã hết lượt lật hình!");
            return true;
        }
        // The byte at the chosen index names the card position, which must be 0–8.
        byte slot = data[selected];
        if (slot < 0 || slot >= 9) {
            return true;
        }

        // Each of the nine cards is drawn independently, so repeats are possible; only the card at
        // the chosen position is granted, and the other eight are only shown.
        short[] cards = new short[9];
        int selectedCard = -1;
        for (int i = 0; i < cards.length; i++) {
            int card = pickWeightedCard();
            cards[i] = (short) CARD_IDS[card];
            if (i == slot) {
                selectedCard = card;
            }
        }

        // If the item cannot be added, no flip is used and no card list is sent.
        if (Inventory.addItem(CARD_IDS[selectedCard], CARD_WEIGHTS[selectedCard], false, (byte) 0, (byte) 0) < 0) {
            return true;
        }
        NYMOZ_SPINS_LEFT--;
        sendCardPick(cards);
        // After the last flip, the card phase closes 5 seconds later, from forceStart.
        if (NYMOZ_SPINS_LEFT == 0) {
            NYMOZ_SPIN_DEADLINE = System.currentTimeMillis() + TEN * SHORT_DELAY_MS;
        }
        return true;
    }

    /**
     * Advances every timer in a fixed order on each call: the round phase, the automated fight,
     * the candy deadline, the cave's boss turn or closing, and the end of the card phase.
     */
    static void forceStart() throws Exception {
        long now = System.currentTimeMillis();
        // Runs only for phase 0 or 1 with a positive deadline that has passed. Phase 0 becomes 1
        // with a fresh one-hour deadline, and phase 1 ends through finishRound.
        if (PHASE_DEADLINE > 0L && ROUND_PHASE != -1 && ROUND_PHASE != 2 && now >= PHASE_DEADLINE) {
            if (ROUND_PHASE == 0) {
                ROUND_PHASE = 1;
                PHASE_DEADLINE = now + HOUR_SECS * 1000L;
                KhanhNguyen9872.sendCommand("Chiến trường đã bắt đầu.");
                if (isBattleTile(KhanhNguyen9872.getSlot())) {
                    KhanhNguyen9872.sendTradeLimit(HOUR_SECS);
                }
            } else if (ROUND_PHASE == 1) {
                finishRound();
            }
        }
        tickBattle(now);

        // An expired candy battle is announced and then ended, which returns the player to where
        // they started it.
        if (CANDY_ACTIVE && CANDY_DEADLINE > DEFAULT_ZERO && now >= CANDY_DEADLINE) {
            KhanhNguyen9872.sendCommand("Chiến trường kẹo đã kết thúc.");
            endCandyBattle();
        }
        if (NYMOZ_ACTIVE) {
            tickNymoz(now);
        }
        // Closes the card phase after its 5-second grace and sends a toggle of true.
        if (NYMOZ_SPIN_READY && NYMOZ_SPIN_DEADLINE > DEFAULT_ZERO && now >= NYMOZ_SPIN_DEADLINE) {
            NYMOZ_SPIN_READY = false;
            NYMOZ_SPIN_DEADLINE = DEFAULT_ZERO;
            KhanhNguyen9872.sendToggle(true);
        }
    }

    /**
     * Either closes the cave once its deadline passes, or gives the next boss in turn one chance
     * to cast at the player.
     */
    private static void tickNymoz(long now) throws Exception {
        // The cave is closed and the player is teleported out, even during the card phase, whose
        // NYMOZ_DEADLINE is one minute after the last kill.
        if (NYMOZ_DEADLINE > 0L && now >= NYMOZ_DEADLINE) {
            closeNymoz(true, "Hang Nymoz đã đóng cửa.");
            return;
        }
        if (NYMOZ_DONE || KhanhNguyen9872.getSlot() != SCREEN_NYMOZ) {
            return;
        }
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // A dead player is not attacked, and the turn is not used up, so the same boss acts once
        // the player is back.
        if (me.dead || now < NYMOZ_TICK) {
            return;
        }
        // Mỗi 100ms lần lượt một boss thử tấn công người chơi
        NYMOZ_TICK = now + TIMER_NYMOZ;

        // Bosses act round-robin; a dead or distant boss still uses up its turn.
        int boss = NYMOZ_NEXT_BOSS++;
        if (NYMOZ_NEXT_BOSS >= BOSS_HP.length) {
            NYMOZ_NEXT_BOSS = DEFAULT_ZERO;
        }
        // Range is a strict circle of radius 100: a player 60 right and 80 below is at a squared
        // distance of exactly 10,000, which is not less than 10,000, so out of range.
        if (BOSS_HP[boss] <= DEFAULT_ZERO
                || !inRange(BOSS_X[boss], BOSS_Y[boss], me.posX, me.posY, 100)) {
            return;
        }

        // A random skill is chosen; if that boss–skill pair is still cooling down, the whole turn
        // is skipped rather than another skill tried.
        int spawnIndex = randomInRange(SPAWN_TYPES.length);
        int cooldownIndex = boss * SPAWN_TYPES.length + spawnIndex;
        if (now < BOSS_COOLDOWN[cooldownIndex]) {
            return;
        }

        SkillManager.SkillCast cast = SkillManager.prepareDirectCast(SPAWN_TYPES[spawnIndex], ENCOUNTER_LEVEL);
        if (cast == null || !CombatMath.inAttackRange(0, BOSS_X[boss], BOSS_Y[boss], me.posX, me.posY, cast.power, cast.delay)) {
            return;
        }

        // The cooldown starts once the cast is in range, before the dodge roll, so a dodged skill
        // still waits; it lasts the cast's bonusA in ms, and at least 1.
        BOSS_COOLDOWN[cooldownIndex] = now + Math.max(1, cast.bonusA);
        applyCastEffect(cast);
        ItemStats.StatSummary stats = ItemStats.getStats(me);
        // Dodge: the player rolls 0..(evasion + 99) against 0–1099. With evasion 1000 both ranges
        // are equal, so the player wins a little under half the time, and a dodge is sent as 0
        // damage.
        if (randomInRange(Math.max(1, stats.evasionRating + 100)) > randomInRange(1100)) {
            KhanhNguyen9872.applyHpChange(BOSS_IDS[boss], cast.skillId, 0, false);
            return;
        }

        // Bosses crit on rolls 0–199 of 0–999, a 20% chance; a critical hit raises the base from
        // 50,000 to 66,666.
        boolean crit = 200 > randomInRange(THOUSAND);
        int base = BONUS_BASE + (crit ? 50 * THOUSAND / 3 : 0);
        // Level scaling: at level 99 the factor is 6, giving 3,000 (3,999 on a crit); at level 50,
        // (50 − 99) / 40 truncates to −1, so the factor is 7 and the hit is 3,500.
        long finalDmg = (long) base * (6 - (me.level - 99) / 40) / 100L;
        int dmg = (int) (finalDmg < 1L ? 1 : (finalDmg > Integer.MAX_VALUE ? Integer.MAX_VALUE : finalDmg));
        KhanhNguyen9872.applyHpChange(BOSS_IDS[boss], cast.skillId, dmg, crit);

        // Reflected damage is capped so the boss keeps at least 1 HP: with 500 HP left and 800
        // reflect, 499 is taken and the boss stays at 1.
        int absorb = stats.reflectDamage;
        if (absorb > 0 && BOSS_HP[boss] > 1) {
            if (absorb >= BOSS_HP[boss]) {
                absorb = BOSS_HP[boss] - 1;
            }
            BOSS_HP[boss] -= absorb;
            sendBossDamage(boss, absorb);
        }
    }

    /**
     * State machine of the automated fight. A started fight only waits for its pause deadline. A
     * local fight runs one turn every 500 ms until one side reaches 0 HP or 10 minutes pass, then
     * waits 10 seconds paused before releasing its entries.
     */
    private static void tickBattle(long now) throws Exception {
        if (!BATTLE_OPEN) {
            return;
        }
        // Fights from startBattle are finished from outside. Here they only end once
        // onBattleReady's 10-second countdown has passed.
        if (BATTLE_STARTED) {
            if (BATTLE_PAUSED && NEXT_TICK_DEADLINE > 0L && now >= NEXT_TICK_DEADLINE) {
                if (IN_KITE_FIGHT) {
                    endKiteMatch();
                }
                resetBattle();
            }
            return;
        }
        if (BATTLE_PAUSED) {
            if (NEXT_TICK_DEADLINE > 0L && now >= NEXT_TICK_DEADLINE) {
                leaveBattle();
            }
            return;
        }
        // If the overall deadline passes with both sides alive, the result is a draw (winner 0).
        if (NEXT_TICK_DEADLINE > 0L && now >= NEXT_TICK_DEADLINE) {
            announceWinner(DEFAULT_ZERO);
            return;
        }
        if (now < NEXT_ROUND_TICK) {
            return;
        }

        NEXT_ROUND_TICK = now + SHORT_DELAY_MS;
        // Turn 0 is side A's, turn 1 side B's, and so on; the counter is incremented before attack
        // receives it, so the first attack is passed 1.
        boolean teamA = (TURN_COUNT++ & 1) == 0;
        int attacker = teamA ? TEAM_A_ID : TEAM_B_ID;
        int target = teamA ? TEAM_B_ID : TEAM_A_ID;
        int damage = BossSaveStore.attack(attacker, target, TURN_COUNT, now);
        // A negative result skips this turn without damage and retries in 100 ms; the counter has
        // already moved on, so the other side attacks next.
        if (damage < 0) {
            NEXT_ROUND_TICK = now + TIMER_BATTLE;
            return;
        }

        int hp;
        if (teamA) {
            TEAM_B_SCORE -= damage;
            if (TEAM_B_SCORE < 0) {
                TEAM_B_SCORE = 0;
            }
            hp = TEAM_B_SCORE;
        } else {
            TEAM_A_SCORE -= damage;
            if (TEAM_A_SCORE < 0) {
                TEAM_A_SCORE = 0;
            }
            hp = TEAM_A_SCORE;
        }

        // A 0-damage turn changes HP but sends no update.
        if (damage > 0) {
            sendScoreUpdate(target, hp, damage);
        }
        // When a side reaches 0, the attacking side is declared the winner.
        if (hp == 0) {
            announceWinner(attacker);
        }
    }

    /**
     * Records the result of a local fight once: it pauses the fight for 10 seconds, announces the
     * winner or a draw, and shows a 10-second timer to a player in the kite match on the arena.
     */
    private static void announceWinner(int winner) throws Exception {
        // Started fights and fights already decided are ignored, so a result is never announced
        // twice.
        if (!BATTLE_OPEN || BATTLE_STARTED || BATTLE_PAUSED) {
            return;
        }
        BATTLE_PAUSED = true;
        NEXT_TICK_DEADLINE = System.currentTimeMillis() + TEN * 1000L;
        // Ids are positive entries from BossSaveStore, so 0 means a draw; the loser's name is the
        // side that did not match winner.
        if (winner > DEFAULT_ZERO) {
            String loser = winner == TEAM_A_ID ? NAME_B : NAME_A;
            KhanhNguyen9872.sendCommand("Phe " + BossSaveStore.getName(winner)
                    + " đã dành chiến thắng trước phe " + loser);
        } else {
            KhanhNguyen9872.sendCommand("Phe " + NAME_A + " với phe " + NAME_B + " hòa");
        }
        if (IN_KITE_FIGHT && KhanhNguyen9872.getSlot() == SCREEN_ARENA) {
            KhanhNguyen9872.sendTradeLimit(TEN);
        }
    }

    /**
     * Sends a 20-byte update (target, HP, damage, 0, 0) only to a player in the kite match on the
     * arena; when HP is 0 it also sends the target id in packet 0.
     */
    private static void sendScoreUpdate(int target, int hp, int damage) throws Exception {
        if (!IN_KITE_FIGHT || KhanhNguyen9872.getSlot() != SCREEN_ARENA) {
            return;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream(TWENTY);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(target);
        // HP is reported as at least 0 and damage as at least 1.
        out.writeInt(Math.max(DEFAULT_ZERO, hp));
        out.writeInt(Math.max(1, damage));
        out.writeInt(DEFAULT_ZERO);
        out.writeInt(DEFAULT_ZERO);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, raw.toByteArray());
        if (hp == DEFAULT_ZERO) {
            ByteArrayOutputStream endRaw = new ByteArrayOutputStream(4);
            DataOutputStream endOut = new DataOutputStream(endRaw);
            endOut.writeInt(target);
            endOut.flush();
            KhanhNguyen9872.enqueuePacket((byte) 0, endRaw.toByteArray());
        }
    }

    /**
     * Ends a local fight: it returns the player in the kite match to their entry map, clears the
     * fight, and releases both BossSaveStore locks. Started fights are left to their own end path.
     */
    private static void leaveBattle() throws Exception {
        if (BATTLE_STARTED) {
            return;
        }
        // The ids are copied first because resetBattle zeroes them, and release needs them
        // afterwards.
        int teamA = TEAM_A_ID;
        int teamB = TEAM_B_ID;
        if (IN_KITE_FIGHT) {
            endKiteMatch();
        }
        resetBattle();
        if (teamA > DEFAULT_ZERO) {
            BossSaveStore.release(teamA);
        }
        // When both sides refer to the same entry, it is released only once.
        if (teamB > DEFAULT_ZERO && teamB != teamA) {
            BossSaveStore.release(teamB);
        }
    }

    /**
     * Clears the kite match, and teleports the player back to the entry map only if they are still
     * on the arena in the same zone.
     */
    private static void endKiteMatch() throws Exception {
        if (!IN_KITE_FIGHT) {
            return;
        }
        // Copied before clearKiteMatch wipes the fields, so the return map and zone check still
        // use the match's values.
        int match = KITE_MATCH_ID;
        int map = sanitizeMap(KITE_SIDE);
        boolean active = match == KhanhNguyen9872.getZoneId() && KhanhNguyen9872.getSlot() == SCREEN_ARENA;
        clearKiteMatch();
        if (active) {
            KhanhNguyen9872.switchMap(map, mapX(map), mapY(map));
        }
    }

    /**
     * KITE_SIDE becomes -1, which sanitizeMap would map to 1 if read before a new entry.
     */
    private static void clearKiteMatch() {
        IN_KITE_FIGHT = false;
        KITE_MATCH_ID = DEFAULT_ZERO;
        KITE_SIDE = NO_VALUE;
    }

    /**
     * Clears the fight fields only. It does not release BossSaveStore locks, so callers with a
     * loaded fight go through leaveBattle.
     */
    private static void resetBattle() {
        BATTLE_OPEN = false;
        BATTLE_STARTED = false;
        BATTLE_PAUSED = false;
        BATTLE_KEY = DEFAULT_ZERO;
        TEAM_A_ID = DEFAULT_ZERO;
        TEAM_B_ID = DEFAULT_ZERO;
        TEAM_A_SCORE = DEFAULT_ZERO;
        TEAM_B_SCORE = DEFAULT_ZERO;
        TURN_COUNT = DEFAULT_ZERO;
        NAME_A = "";
        NAME_B = "";
        NEXT_TICK_DEADLINE = DEFAULT_ZERO;
        NEXT_ROUND_TICK = DEFAULT_ZERO;
    }

    private static void resetAll() {
        resetBattle();
        clearKiteMatch();
    }

    /**
     * Closes the round: phase 2 with no deadline. Only the current player is moved home, and only
     * if they are registered in this round and still on a battle tile.
     */
    private static void finishRound() throws Exception {
        ROUND_PHASE = 2;
        PHASE_DEADLINE = 0L;
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (me.battleJoined && me.battleStamp == CHAMPION_STAMP && isBattleTile(me.mapId)) {
            // The saved return map is used unless it is out of 0–176 or itself a battle tile, in
            // which case map 22 is used.
            int map = validHomeMap(me.battleReturnMap);
            KhanhNguyen9872.switchMap(map, mapX(map), mapY(map));
        }
        KhanhNguyen9872.sendCommand("Chiến trường đã kết thúc.");
    }

    /**
     * Decides whether a move from area to destination is allowed. A refused move sends the player
     * home and returns false.
     */
    static boolean canEnterArea(int area, int destination) throws Exception {
        // From a kite screen, only moves to another kite screen during an active candy battle are
        // allowed.
        if (isKiteScreen(area)) {
            if (CANDY_ACTIVE && isKiteScreen(destination)) {
                return true;
            }
            KhanhNguyen9872.returnHome();
            return false;
        }
        // Leaving the cave through this path is always refused and sends the player home.
        if (area == SCREEN_NYMOZ) {
            KhanhNguyen9872.returnHome();
            return false;
        }
        if (!isBattleTile(area)) {
            return true;
        }

        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // During registration the two entry tiles 98 and 104 cannot be used yet.
        if (ROUND_PHASE == 0 && (area == PORT_A_TILE || area == PORT_B_TILE)) {
            KhanhNguyen9872.returnHome();
            KhanhNguyen9872.sendMessage("Chiến trường chưa bắt đầu.");
            return false;
        }
        // Side 0 may not go to tile 104, and side 1 may not go to tile 98; a player with side -1
        // passes this check.
        if ((me.battleTeam == 0 && destination == PORT_B_TILE)
                || (me.battleTeam == 1 && destination == PORT_A_TILE)) {
            KhanhNguyen9872.returnHome();
            KhanhNguyen9872.sendMessage("Không thể vào khu vực này.");
            return false;
        }
        return true;
    }

    /**
     * Checks a move on the arena screen only; on any other screen it returns false. It returns
     * true after sending the player home.
     */
    static boolean canMoveTo(short toX, short toY) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (me.mapId == SCREEN_ARENA) {
            // For a player in this zone's kite match whose target y is at most 288, the else
            // branch sends them home. Any other player on the arena is sent home only while
            // dueling, if the target y is outside 191–288.
            if (!IN_KITE_FIGHT || KITE_MATCH_ID != KhanhNguyen9872.getZoneId() || toY > 288) {
                if (me.inDuel && (toY > 288 || toY < 191)) {
                    KhanhNguyen9872.returnHome();
                    return true;
                }
            } else {
                KhanhNguyen9872.returnHome();
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to the player moving from oldSlot to newSlot. It ends the kite match, candy battle or
     * cave when the player leaves their screen, and it revives, refreshes status and timers when
     * the player enters the city, the arena, a kite screen or a battle tile.
     */
    static void onScreenChange(int oldSlot, int newSlot) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // Leaving the arena ends this zone's kite match without teleporting, and cancels any
        // pending duel bet.
        if (oldSlot == SCREEN_ARENA && newSlot != SCREEN_ARENA) {
            if (IN_KITE_FIGHT && KITE_MATCH_ID == KhanhNguyen9872.getZoneId()) {
                clearKiteMatch();
            }
            if (me.inDuel) {
                BattleMenu.cancelBet();
            }
        }

        // Entering or moving within kite screens during a candy battle shows the side's status (4
        // or 5) and the time left. Leaving them clears candy state entirely.
        if (isKiteScreen(newSlot) && CANDY_ACTIVE) {
            ServerMessageHandler.applyStatus(CANDY_SIDE == 0 ? 4 : 5);
            KhanhNguyen9872.sendTradeLimit(remainingCandySecs());
        } else if (isKiteScreen(oldSlot) && !isKiteScreen(newSlot)) {
            ServerMessageHandler.applyStatus(0);
            resetCandy();
        }

        // Leaving the cave ends the run completely: boss HP, timers and any card phase are wiped,
        // and a toggle is sent if cards were still open.
        if (oldSlot == SCREEN_NYMOZ && newSlot != SCREEN_NYMOZ && NYMOZ_ACTIVE) {
            if (NYMOZ_SPIN_READY) {
                KhanhNguyen9872.sendToggle(true);
            }
            resetNymozState();
        } else if (newSlot == SCREEN_NYMOZ && NYMOZ_ACTIVE) {
            KhanhNguyen9872.sendTradeLimit(nymozRemainingSecs());
        }

        boolean leaveCity = oldSlot == 110 && newSlot != 110;
        boolean leaveArena = oldSlot == SCREEN_ARENA && newSlot != SCREEN_ARENA;
        // Leaving the city or the arena revives and heals the player and clears their status.
        if (leaveCity || leaveArena) {
            clearPendingAndRefresh(me);
            ServerMessageHandler.applyStatus(0);
            KhanhNguyen9872.sendStats(me);
        }

        if (newSlot == 110) {
            clearPendingAndRefresh(me);
            ServerMessageHandler.applyStatus(0);
            KhanhNguyen9872.sendStats(me);
        } else if (newSlot == SCREEN_ARENA) {
            clearPendingAndRefresh(me);
            if (IN_KITE_FIGHT && KITE_MATCH_ID == KhanhNguyen9872.getZoneId()) {
                ServerMessageHandler.applyStatus(0);
                KhanhNguyen9872.sendTradeLimit(battleRemainingSecs());
            } else if (me.inDuel) {
                ServerMessageHandler.applyStatus(4);
            }
            KhanhNguyen9872.sendStats(me);
        }

        // A registered player of this round entering a battle tile gets their side's status, their
        // points and the phase time left. Leaving the tiles clears the status.
        if (isBattleTile(newSlot) && me.battleJoined && me.battleStamp == CHAMPION_STAMP) {
            ServerMessageHandler.applyStatus(me.battleTeam == 0 ? 4 : 5);
            sendCandyGainPacket();
            KhanhNguyen9872.sendTradeLimit(remainingRoundSecs());
        } else if (isBattleTile(oldSlot) && !isBattleTile(newSlot)) {
            ServerMessageHandler.applyStatus(0);
        }
    }

    /**
     * Restores status and timers for the screen the player is on; only the first matching case
     * runs, in the order candy, cave, battle tile, city, arena.
     */
    static void onPlayerReturn() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (isKiteScreen(me.mapId) && CANDY_ACTIVE) {
            ServerMessageHandler.applyStatus(CANDY_SIDE == 0 ? 4 : 5);
            KhanhNguyen9872.sendTradeLimit(remainingCandySecs());
        } else if (me.mapId == SCREEN_NYMOZ && NYMOZ_ACTIVE) {
            KhanhNguyen9872.sendTradeLimit(nymozRemainingSecs());
        } else if (isBattleTile(me.mapId) && me.battleJoined && me.battleStamp == CHAMPION_STAMP) {
            ServerMessageHandler.applyStatus(me.battleTeam == 0 ? 4 : 5);
            sendCandyGainPacket();
            KhanhNguyen9872.sendTradeLimit(remainingRoundSecs());
        } else if (me.mapId == 110) {
            clearPendingAndRefresh(me);
            ServerMessageHandler.applyStatus(0);
            KhanhNguyen9872.sendStats(me);
        } else if (me.mapId == SCREEN_ARENA) {
            clearPendingAndRefresh(me);
            if (IN_KITE_FIGHT && KITE_MATCH_ID == KhanhNguyen9872.getZoneId()) {
                ServerMessageHandler.applyStatus(0);
                KhanhNguyen9872.sendTradeLimit(battleRemainingSecs());
            } else if (me.inDuel) {
                ServerMessageHandler.applyStatus(4);
            }
            KhanhNguyen9872.sendStats(me);
        }
    }

    /**
     * Returns false only for side 0 on map 99 or side 1 on map 103, and true for every other
     * combination.
     */
    static boolean isInKiteFight(int map) {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if ((me.battleTeam == 0 && map == 99)
                || (me.battleTeam == 1 && map == 103)) {
            return false;
        }
        return true;
    }

    /**
     * Credits the registered current player, standing on a battle tile, for a kill. Kills on maps
     * 98 and 99 add to the side's kill count, and outside the HIGH tier points are added by how
     * the victim died.
     */
    static void recordHit(int map, int dead) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (!me.battleJoined || me.battleStamp != CHAMPION_STAMP || !isBattleTile(me.mapId)) {
            return;
        }
        if (map == TILE_A || map == TILE_B) {
            if (me.battleTeam == 0) {
                KILLS_A++;
            } else if (me.battleTeam == 1) {
                KILLS_B++;
            }
        }
        // In the HIGH tier kills are still counted, but no points are given and the quest and menu
        // hooks are not called.
        if (LEVEL_TIER == LEVEL_HIGH) {
            KhanhNguyen9872.markDirty();
            return;
        }

        // dead 2 gives 20 points, dead 1 gives 5, and anything else gives 1. Personal points
        // always grow; round and team points only grow while the round runs.
        int points = dead == 2 ? TWENTY : (dead == 1 ? 5 : 1);
        me.battlePoints += points;
        if (ROUND_PHASE == 1) {
            me.battleRoundPoints += points;
            if (me.battleTeam == 0) {
                SCORE_A += points;
            } else if (me.battleTeam == 1) {
                SCORE_B += points;
            }
        }
        QuestManager.onKillCount(points);
        BattleMenu.addPoints(points);
        sendCandyGainPacket();
        KhanhNguyen9872.markDirty();
    }

    /**
     * Revives a dead player inside an activity instead of letting them leave it. It returns true
     * when one case applied and false when the player is alive or in none of them.
     */
    static boolean handlePendingLeave() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // In the cave the player is revived at the entrance with full HP and MP, and the boss list
        // is sent again; the run keeps its boss HP and deadline.
        if (me.dead && me.mapId == SCREEN_NYMOZ && NYMOZ_ACTIVE) {
            clearPendingAndRefresh(me);
            me.mp = SkillManager.getMaxMp(me);
            KhanhNguyen9872.markOnline(me);
            KhanhNguyen9872.switchMap(SCREEN_NYMOZ, 360, 672);
            sendBossLists();
            KhanhNguyen9872.sendTradeLimit(nymozRemainingSecs());
            KhanhNguyen9872.sendStats(me);
            return true;
        }
        if (me.dead && isKiteScreen(me.mapId) && CANDY_ACTIVE) {
            // On screens 131 and 132 the player respawns at that side's start; dying on 130 or 133
            // ends the candy battle instead.
            if (me.mapId == SCREEN_KITE_B || me.mapId == SCREEN_KITE_C) {
                clearPendingAndRefresh(me);
                me.mp = SkillManager.getMaxMp(me);
                KhanhNguyen9872.markOnline(me);
                if (me.mapId == SCREEN_KITE_B) {
                    KhanhNguyen9872.switchMap(SCREEN_KITE_B, 35, 360);
                } else {
                    KhanhNguyen9872.switchMap(SCREEN_KITE_C, 445, 264);
                }
                KhanhNguyen9872.sendStats(me);
            } else {
                clearPendingAndRefresh(me);
                KhanhNguyen9872.markOnline(me);
                endCandyBattle();
                KhanhNguyen9872.sendStats(me);
            }
            return true;
        }
        // On a battle tile each death is counted in battleDeaths, and the player respawns at their
        // side's entry tile. The round stamp is not checked here.
        if (me.dead && isBattleTile(me.mapId) && me.battleJoined) {
            me.battleDeaths++;
            clearPendingAndRefresh(me);
            KhanhNguyen9872.markOnline(me);
            if (me.battleTeam == 0) {
                KhanhNguyen9872.switchMap(PORT_A_TILE, PORT_B_TILE, 336);
            } else {
                KhanhNguyen9872.switchMap(PORT_B_TILE, PORT_B_TILE, 240);
            }
            KhanhNguyen9872.sendStats(me);
            return true;
        }
        return false;
    }

    /**
     * Builds the round scoreboard text and sends it with a flag saying whether the reward can be
     * claimed.
     */
    static void open() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        // Nothing is shown before the first round opens.
        if (ROUND_PHASE == -1) {
            KhanhNguyen9872.sendMessage("Chưa có dữ liệu.");
            return;
        }
        int scoreA = Math.max(0, SCORE_A);
        int scoreB = Math.max(0, SCORE_B);
        // On a tie side A is shown as losing and side B as winning.
        boolean winnersLeft = scoreA > scoreB;
        StringBuffer buf = new StringBuffer();
        buf.append("Bạch giả: ").append(scoreA).append(" (").append(winnersLeft ? "Thắng" : "Thua").append(")");
        buf.append("\nTiêu diệt: ").append(KILLS_A).append(" Hắc Long Trụ\n");
        buf.append("\nHắc giả: ").append(scoreB).append(" (").append(winnersLeft ? "Thua" : "Thắng").append(")");
        buf.append("\nTiêu diệt: ").append(KILLS_B).append(" Bạch Long Trụ");
        buf.append("\n--------------------------");

        boolean joined = me.battleJoined && me.battleStamp == CHAMPION_STAMP;
        int myScore = calcPlayerScore(me);
        if (joined) {
            buf.append("\nĐiểm của bạn: ").append(myScore);
            // Only deaths are tracked, so the kill part of K/D is always written as 0.
            buf.append("\nK/D: 0/").append(me.battleDeaths);
            buf.append("\n1. ").append(me.playerName).append(": ").append(Math.max(0, myScore)).append(" (").append(me.battleTeam == 0 ? "Bạch" : "Hắc").append(")");
            buf.append("\nDanh hiệu: Nhẫn giả");
        }

        // The flag needs both calcPlayerScore and the round points strictly above 200 in a
        // finished round, with no reward taken yet.
        boolean canAccept = LEVEL_TIER != 3 && joined && ROUND_PHASE == 2
                && myScore > SCORE_THRESHOLD && me.battleRoundPoints > SCORE_THRESHOLD && !me.battleRewarded;

        ByteArrayOutputStream raw = new ByteArrayOutputStream(buf.length() + 8);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeByte(-80);
        out.writeUTF(buf.toString());
        out.writeBoolean(canAccept);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -30, raw.toByteArray());
    }

    /**
     * Grants the round reward once per round to a registered player whose score and round points
     * are both at least 200.
     */
    static void claimChampionReward() throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        if (ROUND_PHASE != 2 || !me.battleJoined || me.battleStamp != CHAMPION_STAMP || me.battleRewarded) {
            return;
        }
        int myScore = calcPlayerScore(me);
        if (myScore < SCORE_THRESHOLD || me.battleRoundPoints < SCORE_THRESHOLD) {
            return;
        }
        // Set before anything is granted, so a repeated call returns early even if a grant below
        // fails.
        me.battleRewarded = true;
        // One item 845 per 200 points, plus 5 for a score of at least 1,000 on the leading side.
        // With 1,250 points on side 0 and team scores 900 to 700, that gives 6 + 5 = 11. On a
        // team-score tie, side 1 counts as leading.
        int count = myScore / SCORE_THRESHOLD;
        if (myScore >= THOUSAND && (SCORE_A > SCORE_B ? 0 : 1) == me.battleTeam) {
            count += 5;
        }
        if (count > 0) {
            Inventory.addItem(845, count, false, (byte) 0, (byte) 0);
        }

        // Also grants, at random, one of two bonus items with two attributes of 5,000, lasting 24
        // hours, plus 1,000 currency.
        int reward = KhanhNguyen9872.nextRandom(2) == 0 ? REWARD_ITEM_HIGH : REWARD_ITEM_LOW;
        byte[] attrs = {0x57, 0x52};
        int[] values = {5000, 5000};
        Inventory.addItem(reward, 1, true, (byte) 0, (byte) 0, System.currentTimeMillis() + 24 * HOUR_SECS * 1000L, attrs, values);
        CurrencyWallet.addAmountA(1000L);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Sends the player to the saved return map, or to map 22 when it is a battle tile or outside
     * 0–176.
     */
    static void close() throws Exception {
        int map = validHomeMap(KhanhNguyen9872.currentPlayer().battleReturnMap);
        KhanhNguyen9872.switchMap(map, mapX(map), mapY(map));
    }

    /**
     * Captions the round with localName; a registered player of this round also sees their own
     * score, with negative scores shown as 0.
     */
    static void showCaption(String localName, String serverName) throws Exception {
        KhanhNguyen9872.Character me = KhanhNguyen9872.currentPlayer();
        StringBuffer caption = new StringBuffer();
        caption.append("Chiến trường ").append(localName);
        if (me.battleJoined && me.battleStamp == CHAMPION_STAMP) {
            caption.append("\n1. ").append(me.playerName).append(": ").append(Math.max(0, calcPlayerScore(me))).append(" điểm");
        }
        KhanhNguyen9872.sendNamedPair(serverName, caption.toString());
    }

    // Ghi chú: Kích hoạt giai đoạn quay lật hình khi tất cả boss đã chết.
    //          Chọn random số lần spin (2-5), đợi 60s cho client muốn lật.
    private static void startSpin() throws Exception {
        // Runs only once per cave run: the NYMOZ_DONE check stops a second start after later hits.
        if (NYMOZ_DONE) {
            return;
        }
        NYMOZ_DONE = true;
        // Grants 2 + a roll of 0–3, so 2 to 5 flips.
        NYMOZ_SPINS_LEFT = 2 + randomInRange(4);
        NYMOZ_SPIN_READY = true;
        NYMOZ_SPIN_DEADLINE = 0L;
        // The cave now closes one minute after the last kill, whether or not all flips are used.
        NYMOZ_DEADLINE = System.currentTimeMillis() + MINUTE_SECS * 1000L;
        KhanhNguyen9872.enqueuePacket((byte) 30, new byte[]{SPIN_DIALOG_CODE});
        KhanhNguyen9872.sendCommand("Bạn nhận được " + NYMOZ_SPINS_LEFT + " lượt quay");
        KhanhNguyen9872.sendTradeLimit(MINUTE_SECS);
    }

    /**
     * Closes the cave, restores the card toggle if flips were open, and returns the player to the
     * opening screen if they are still in the cave.
     */
    private static void closeNymoz(boolean teleport, String message) throws Exception {
        if (!NYMOZ_ACTIVE) {
            return;
        }
        // The return map and its position are computed before resetNymozState sets NYMOZ_SCREEN to
        // -1.
        int map = validReturnMap(NYMOZ_SCREEN);
        int x = mapX(map);
        int y = mapY(map);
        if (NYMOZ_SPIN_READY) {
            KhanhNguyen9872.sendToggle(true);
        }
        resetNymozState();
        if (teleport && KhanhNguyen9872.getSlot() == SCREEN_NYMOZ) {
            KhanhNguyen9872.switchMap(map, x, y);
        }
        if (message != null) {
            KhanhNguyen9872.sendCommand(message);
        }
    }

    /**
     * Sends the full info packet for each boss still alive.
     */
    private static void sendBossLists() throws Exception {
        if (!NYMOZ_ACTIVE || KhanhNguyen9872.getSlot() != SCREEN_NYMOZ) {
            return;
        }
        for (int i = DEFAULT_ZERO; i < BOSS_HP.length; i++) {
            if (BOSS_HP[i] > DEFAULT_ZERO) {
                sendBossInfo(i);
            }
        }
    }

    // Ghi chú: Gửi thông tin boss Nymoz cho client: ID, tên, HP, vị trí.
    private static void sendBossInfo(int i) throws Exception {
        // 104 is only the starting capacity; the stream grows if the record is longer.
        ByteArrayOutputStream raw = new ByteArrayOutputStream(104);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(BOSS_IDS[i]);
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeByte(3);
        out.writeByte(DEFAULT_ZERO);
        out.writeByte(DEFAULT_ZERO);
        out.writeShort(25);
        out.writeUTF(BOSS_NAMES[i]);
        out.writeInt(BOSS_HP[i]);
        out.writeInt(BOSS_HP_MAX);
        out.writeByte(99);
        out.writeShort(-1);
        out.writeShort(180);
        out.writeShort(181);
        out.writeByte(-1);
        out.writeShort(BOSS_X[i]);
        out.writeShort(BOSS_Y[i]);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(25);
        out.writeShort(-1);
        out.writeShort(180);
        out.writeShort(181);
        // Writes ten shorts, all -1 except index 8 (20/2 − 2), which carries the boss's item id.
        for (int field = DEFAULT_ZERO; field < TWENTY / 2; field++) {
            out.writeShort(field == TWENTY / 2 - 2 ? BOSS_ITEM_IDS[i] : -1);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 3, raw.toByteArray());
    }

    /**
     * Sends a 20-byte packet with boss id, HP left (at least 0), the amount, the fixed
     * BOSS_HP_UNIT value and 0. A miss sends 0, a critical hit a negative amount, and reflected
     * damage the reflected amount.
     */
    private static void sendBossDamage(int i, int amount) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(TWENTY);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(BOSS_IDS[i]);
        out.writeInt(Math.max(DEFAULT_ZERO, BOSS_HP[i]));
        out.writeInt(amount);
        out.writeInt(BOSS_HP_UNIT);
        out.writeInt(DEFAULT_ZERO);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, raw.toByteArray());
    }

    /**
     * Writes the boss id as four big-endian bytes, the same bytes DataOutputStream.writeInt would
     * give.
     */
    private static void sendBossDefeated(int i) throws Exception {
        byte[] data = new byte[4];
        int id = BOSS_IDS[i];
        data[0] = (byte) (id >>> 24);
        data[1] = (byte) (id >>> 16);
        data[2] = (byte) (id >>> 8);
        data[3] = (byte) id;
        KhanhNguyen9872.enqueuePacket((byte) 0, data);
    }

    // Ghi chú: Gửi danh sách 9 thẻ bài cho client để lật.
    //          Packet format: [0xB8, 9 shorts của card ID]
    private static void sendCardPick(short[] cards) throws Exception {
        // 38 >> 1 = 19 bytes exactly fit the record: one code byte plus nine 2-byte card ids.
        ByteArrayOutputStream raw = new ByteArrayOutputStream(SPIN_DIALOG_CODE >> 1);
        DataOutputStream out = new DataOutputStream(raw);
        out.writeByte(ITEM_PACKET_CODE);
        for (int i = DEFAULT_ZERO; i < cards.length; i++) {
            out.writeShort(cards[i] & 0xFFFF);
        }
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, raw.toByteArray());
    }

    // Ghi chú: Có thể gây hiệu ứng lên người chơi sau khi boss dùng kỹ năng.
    private static void applyCastEffect(SkillManager.SkillCast cast) throws Exception {
        // Rolls 0–99 against the skill's level value: with a value of 30, rolls 0–30 (31 of 100)
        // apply an effect.
        int chance = SkillManager.getSkillLevelValue(cast.skillId, ENCOUNTER_LEVEL);
        if (randomInRange(100) > chance) {
            return;
        }

        int effect;
        long duration;
        // Skills 79 and 83 give effect 5, and 81 and 82 give effect 6, each for 2 seconds; the
        // others in SPAWN_TYPES (80 and 84) give effect 7 for 1 second.
        if (cast.skillId == 79 || cast.skillId == 83) {
            effect = 5;
            duration = 2000L;
        } else if (cast.skillId == 81 || cast.skillId == 82) {
            effect = 6;
            duration = 2000L;
        } else {
            effect = 7;
            duration = 1000L;
        }
        EffectManager.applyEffect(effect, duration, 0);
    }

    /**
     * Draws a ticket from 1 to 184161 and returns the first group whose running total reaches it.
     * Ticket 20001 passes group 0 (total 20,000) and lands in group 1 (total 40,000). Only ticket
     * 184161 reaches the last group.
     */
    private static int pickWeightedCard() {
        int ticket = randomInRange(DRAW_SEED) + 1;
        int cursor = 0;
        for (int i = 0; i < CARD_GROUP_WEIGHTS.length; i++) {
            cursor += CARD_GROUP_WEIGHTS[i];
            if (ticket <= cursor) {
                return i;
            }
        }
        return CARD_GROUP_WEIGHTS.length - 1;
    }

    /**
     * Returns 0 to bound − 1 from one linear congruential step; the sign bit is masked off before
     * the modulo, so the result is never negative. A bound of 1 or less returns 0 without
     * advancing the state.
     */
    private static int randomInRange(int bound) {
        if (bound <= 1) {
            return 0;
        }
        RANDOM_STATE = RANDOM_STATE * 1103515245 + 12345;
        return ((RANDOM_STATE & 0x7FFFFFFF) % bound);
    }

    private static boolean allBossesDead() {
        for (int i = DEFAULT_ZERO; i < BOSS_HP.length; i++) {
            if (BOSS_HP[i] > DEFAULT_ZERO) {
                return false;
            }
        }
        return true;
    }

    /**
     * true when any of the five boss ids appears in the packet.
     */
    private static boolean hasAnyBoss(byte[] packet) {
        for (int i = DEFAULT_ZERO; i < BOSS_IDS.length; i++) {
            if (containsBoss(packet, BOSS_IDS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the packet as consecutive big-endian ints from offset 0; trailing bytes that do not
     * make a full int are ignored, so a 10-byte packet checks offsets 0 and 4 only.
     */
    private static boolean containsBoss(byte[] packet, int boss) {
        if (packet == null) {
            return false;
        }
        for (int i = DEFAULT_ZERO; i + 4 <= packet.length; i += 4) {
            int value = ((packet[i] & 0xFF) << 24)
                    | ((packet[i + 1] & 0xFF) << 16)
                    | ((packet[i + 2] & 0xFF) << 8)
                    | (packet[i + 3] & 0xFF);
            if (value == boss) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list matches every value, while an empty list matches none.
     */
    private static boolean containsId(int[] ids, int value) {
        if (ids == null) {
            return true;
        }
        for (int i = DEFAULT_ZERO; i < ids.length; i++) {
            if (ids[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict squared-distance test in long arithmetic, so large coordinate differences cannot
     * overflow.
     */
    private static boolean inRange(int x, int y, int charX, int charY, int radius) {
        long dx = (long) x - charX;
        long dy = (long) y - charY;
        return dx * dx + dy * dy < (long) radius * radius;
    }

    private static int remainingCandySecs() {
        return secondsUntil(CANDY_DEADLINE);
    }

    private static int battleRemainingSecs() {
        return secondsUntil(NEXT_TICK_DEADLINE);
    }

    private static int nymozRemainingSecs() {
        return secondsUntil(NYMOZ_DEADLINE);
    }

    /**
     * Seconds left, rounded up: 1,500 ms gives 2 and 1 ms gives 1. An unset or past deadline gives
     * 0.
     */
    private static int secondsUntil(long deadline) {
        if (deadline <= 0L) {
            return DEFAULT_ZERO;
        }
        long left = deadline - System.currentTimeMillis();
        if (left <= 0L) {
            return DEFAULT_ZERO;
        }
        long seconds = (left + 999L) / THOUSAND;
        return seconds > 2147483647L ? 2147483647 : (int) seconds;
    }

    /**
     * Candy side, screen and coordinates become -1, which endCandyBattle treats as no saved
     * position.
     */
    private static void resetCandy() {
        CANDY_ACTIVE = false;
        CANDY_SIDE = (byte) NO_VALUE;
        CANDY_SCREEN = NO_VALUE;
        CANDY_X = (short) NO_VALUE;
        CANDY_Y = (short) NO_VALUE;
        CANDY_DEADLINE = 0L;
    }

    /**
     * Clears the whole cave run, including boss HP and cooldowns, and returns the random state to
     * 1.
     */
    private static void resetNymozState() {
        NYMOZ_ACTIVE = false;
        NYMOZ_DONE = false;
        NYMOZ_SPIN_READY = false;
        NYMOZ_MATCH_ID = NO_VALUE;
        NYMOZ_SCREEN = NO_VALUE;
        NYMOZ_DEADLINE = 0L;
        NYMOZ_TICK = 0L;
        NYMOZ_SPIN_DEADLINE = 0L;
        NYMOZ_NEXT_BOSS = 0;
        NYMOZ_SPINS_LEFT = 0;
        RANDOM_STATE = 1;
        for (int i = 0; i < BOSS_HP.length; i++) {
            BOSS_HP[i] = 0;
        }
        for (int i = 0; i < BOSS_COOLDOWN.length; i++) {
            BOSS_COOLDOWN[i] = 0L;
        }
    }

    /**
     * Round points plus 500 per kill difference: with 300 round points and kills 2 to 1, side 0
     * gets 300 + 1,000 − 500 = 800, and side 1 gets 300 + 500 − 1,000 = −200. A player with no
     * side gets only their round points.
     */
    private static int calcPlayerScore(KhanhNguyen9872.Character me) {
        int score = me.battleRoundPoints;
        int opponentAdj = KILLS_A * 500;
        int ourAdj = KILLS_B * 500;
        if (me.battleTeam == 0) {
            score += opponentAdj - ourAdj;
        } else if (me.battleTeam == 1) {
            score += ourAdj - opponentAdj;
        }
        return score;
    }

    /**
     * Sends the personal points as a code byte then the low 16 bits, big-endian; 70,000 points
     * would arrive as 4,464.
     */
    private static void sendCandyGainPacket() throws Exception {
        int score = KhanhNguyen9872.currentPlayer().battlePoints;
        byte[] data = new byte[3];
        data[0] = (byte) 175;
        data[1] = (byte) (score >>> 8);
        data[2] = (byte) score;
        KhanhNguyen9872.enqueuePacket((byte) -30, data);
    }

    /**
     * Revives and refills HP only; MP is refilled by the callers that need it.
     */
    private static void clearPendingAndRefresh(KhanhNguyen9872.Character me) throws Exception {
        me.dead = false;
        me.hp = SkillManager.getMaxHp(me);
    }

    /**
     * Leaves the player unregistered with side -1 and stamp 0, which never equals CHAMPION_STAMP.
     */
    private static void resetPlayerBattle(KhanhNguyen9872.Character me) {
        me.battleJoined = false;
        me.battleTeam = NO_VALUE;
        me.battlePoints = 0;
        me.battleRoundPoints = 0;
        me.battleDeaths = 0;
        me.battleRewarded = false;
        me.battleStamp = 0L;
    }

    /**
     * Like secondsUntil, but gives 0 unless the round is in phase 0 or 1.
     */
    private static int remainingRoundSecs() {
        if (PHASE_DEADLINE <= 0L || ROUND_PHASE == 2 || ROUND_PHASE == -1) {
            return DEFAULT_ZERO;
        }
        long left = PHASE_DEADLINE - System.currentTimeMillis();
        if (left <= 0L) {
            return DEFAULT_ZERO;
        }
        long seconds = (left + 999L) / THOUSAND;
        return seconds > 2147483647L ? 2147483647 : (int) seconds;
    }

    /**
     * Accepts maps 0–176 except battle tiles; anything else falls back to map 22.
     */
    private static int validHomeMap(int map) {
        if (map < 0 || map > 176 || isBattleTile(map)) {
            return 22;
        }
        return map;
    }

    /**
     * Also excludes kite screens and the cave, so the candy battle never returns a player into
     * another activity's screen.
     */
    private static int validSpawnMap(int map) {
        if (map < 0 || map > 176 || isKiteScreen(map) || map == SCREEN_NYMOZ || isBattleTile(map)) {
            return 22;
        }
        return map;
    }

    private static int validReturnMap(int map) {
        if (map < 0 || map > 176 || map == SCREEN_NYMOZ || isKiteScreen(map) || isBattleTile(map)) {
            return 22;
        }
        return map;
    }

    /**
     * Keeps the three maps the automated fight can be entered from, and maps anything else,
     * including -1, to map 1.
     */
    private static int sanitizeMap(int map) {
        if (map == 1 || map == 27 || map == 72) {
            return map;
        }
        return 1;
    }

    /**
     * Forbids every activity screen, including the city 110 and the arena, as an exit target for
     * syncPlayerState.
     */
    private static boolean isInvalidMap(int map) {
        return map < 0
                || map > 176
                || isBattleTile(map)
                || isKiteScreen(map)
                || map == SCREEN_NYMOZ
                || map == 110
                || map == SCREEN_ARENA;
    }

    static boolean isBattleTile(int map) {
        return map >= PORT_A_TILE && map <= PORT_B_TILE;
    }

    static boolean isKiteScreen(int map) {
        return map >= SCREEN_KITE_A && map <= SCREEN_KITE_D;
    }

    /**
     * A battle tile counts as active once any round has opened, including a finished one.
     */
    static boolean isBattleTileActive(int map) {
        return isBattleTile(map) && ROUND_PHASE != -1;
    }

    /**
     * Cap by tier: maps 98 and 99 always give 99; otherwise LOW gives 40, MID 50 and HIGH 70.
     * fallback is returned only when the tier matches none of the three.
     */
    static int pointCap(int fallback, int map) {
        if (LEVEL_TIER == LEVEL_LOW) {
            return (map == PORT_A_TILE || map == 99) ? 99 : 40;
        }
        if (LEVEL_TIER == LEVEL_MID) {
            return (map == PORT_A_TILE || map == 99) ? 99 : 50;
        }
        if (LEVEL_TIER == LEVEL_HIGH) {
            return (map == PORT_A_TILE || map == 99) ? 99 : 70;
        }
        return fallback;
    }

    /**
     * The base amount comes from the tier and map and is multiplied by rank (1 → ×10, 2 → ×100, 3
     * → ×200, other ranks ×1). Results past int range, such as 40,000,000 × 200 for MID on map 98
     * at rank 3, are clamped to Integer.MAX_VALUE.
     */
    static int rewardFor(int fallback, int map, int rank) {
        int base = fallback;
        if (LEVEL_TIER == LEVEL_LOW) {
            base = (map == PORT_A_TILE || map == 99) ? 20000000 : 100000;
        } else if (LEVEL_TIER == LEVEL_MID) {
            base = (map == PORT_A_TILE || map == 99) ? 40000000 : 200000;
        } else if (LEVEL_TIER == LEVEL_HIGH) {
            base = (map == PORT_A_TILE || map == 99) ? 20000000 : 700000;
        }
        long amount = base;
        if (rank == 1) {
            amount *= 10;
        } else if (rank == 2) {
            amount *= 100;
        } else if (rank == 3) {
            amount *= 200;
        }
        if (amount > Integer.MAX_VALUE || amount < 0) {
            return Integer.MAX_VALUE;
        }
        return (int) amount;
    }

    /**
     * value + value² / 5, times 20 for a win or, on a loss, 2 for rank 1 and 3 for rank 2. Value
     * 10 gives 30, and 600 on a win. Results are clamped to 1..Integer.MAX_VALUE, so −3 (−3 + 9/5
     * = −2) returns 1.
     */
    static int calcScore(int value, boolean win, int rank) {
        long score = value + (long) value * value / 5L;
        if (win) {
            score *= 20;
        } else if (rank == 1) {
            score *= 2;
        } else if (rank == 2) {
            score *= 3;
        }
        if (score < 1L) {
            return 1;
        }
        if (score > 2147483647L) {
            return 2147483647;
        }
        return (int) score;
    }

    /**
     * Fixed arrival x for known maps; mapY holds the matching y, and any other map gets (35, 100).
     */
    static int mapX(int map) {
        switch (map) {
            case 10:
                return 109;
            case 38:
                return 397;
            case 48:
                return 140;
            case 32:
                return 2502;
            case 22:
                return 228;
            case 27:
                return 647;
            case 72:
                return 1611;
            case 17:
                return 1480;
            case 43:
                return 2529;
            case 1:
                return 193;
            default:
                return 35;
        }
    }

    static int mapY(int map) {
        switch (map) {
            case 10:
                return 264;
            case 38:
                return 336;
            case 48:
                return 432;
            case 32:
                return 384;
            case 22:
                return 192;
            case 27:
                return 408;
            case 72:
                return 672;
            case 17:
                return 264;
            case 43:
                return 240;
            case 1:
                return 384;
            default:
                return 100;
        }
    }

    static int getRoundPhase() {
        return ROUND_PHASE;
    }

    static int getLevelTier() {
        return LEVEL_TIER;
    }

    static int getScoreA() {
        return SCORE_A;
    }

    static int getScoreB() {
        return SCORE_B;
    }

    static int getKillsA() {
        return KILLS_A;
    }

    static int getKillsB() {
        return KILLS_B;
    }

    /**
     * Puts the round in its running phase with a deadline that forceStart can never reach, so it
     * only ends through closeRound or a new registration.
     */
    static void forceEnd() {
        ROUND_PHASE = 1;
        PHASE_DEADLINE = Long.MAX_VALUE;
    }

    /**
     * Marks the round finished without teleporting anyone or announcing it, unlike finishRound.
     */
    static void closeRound() {
        ROUND_PHASE = 2;
        PHASE_DEADLINE = 0L;
    }

    /**
     * Matches the largest award in recordHit, 20 points for dead 2.
     */
    static int getMaxPointsPerKill() {
        return 20;
    }

    static int getCandySide() {
        return CANDY_SIDE;
    }

    static boolean isKiteFightActive() {
        return IN_KITE_FIGHT;
    }

    /**
     * Releases a locally loaded fight that has not started; started fights are left alone.
     */
    static void leaveIfNotStarted() throws Exception {
        if (BATTLE_OPEN && !BATTLE_STARTED) {
            leaveBattle();
        }
    }

    /**
     * The index must be 0–4, or the array access throws.
     */
    static int getBossHp(int index) {
        return BOSS_HP[index];
    }

    /**
     * Writes HP directly, without sending any packet or checking for the card phase.
     */
    static void setBossHp(int index, int hp) {
        BOSS_HP[index] = hp;
    }

    static int getSpinsLeft() {
        return NYMOZ_SPINS_LEFT;
    }

    static boolean isNymozDone() {
        return NYMOZ_DONE;
    }

    /**
     * A deadline in the past makes the next forceStart close the cave and teleport the player out.
     */
    static void markNymozAlmostOver() {
        NYMOZ_DEADLINE = System.currentTimeMillis() - 1L;
    }
}
