/*
 * Runs a per-player ranked ladder with a daily challenge and background duels between ladder
 * entries. Each registered player owns a ladder of up to 21 positions, stored in slotIds. Every
 * position holds a store index from the player's tier, except one EMPTY_SLOT that stands for the
 * player. A challenge saves the return point in questFlags, moves the player to scene 129, and
 * plays turns until the opponent's snapshot power reaches zero or the challenge ends. The static
 * fields hold the timers and the one background duel that tickArena advances between challenges.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class ArenaChallenge {
    /**
     * Board types returned by boardTypeOf and rankTierOf and stored in Character.boardType.
     */
    static final int BOARD_NONE = 0;
    static final int BOARD_HEAVEN = 1;
    static final int BOARD_EARTH = 2;

    // Indices into the player's questFlags array used by the arena.
    static final int DAY_STAMP_SLOT = 114;
    static final int ATTEMPTS_SLOT = 115;
    static final int OPPONENT_SLOT = 116;
    static final int RANK_SNAPSHOT_SLOT = 117;
    static final int SAVED_MAP_SLOT = 118;
    static final int SAVED_X_SLOT = 119;
    static final int SAVED_Y_SLOT = 120;
    static final int MOVE_COUNT_SLOT = 121;

    /**
     * Upper bound on ladder length; fillBoardSlots uses the smaller of this and the tier's entry
     * count plus one, so the player's own position always fits.
     */
    static final int MAX_BOARD_SLOTS = 21;

    /**
     * Marks the single ladder position held by the player; isBoardValid requires exactly one of
     * these.
     */
    private static final byte EMPTY_SLOT = -1;
    /**
     * Written by resetBoardSlots over the whole array; isBoardValid rejects it, so a cleared
     * ladder is rebuilt on its next use.
     */
    private static final byte CLEARED_SLOT = -2;

    /**
     * Scene id of the arena. It is compared against mapId and passed to switchMap, and
     * isValidSceneId never accepts it as a return point.
     */
    private static final int STATE_CHALLENGING = 129;

    /**
     * Length of the opening window after entering the arena; tickArena does not poll the opponent
     * until it has passed.
     */
    private static final long CHALLENGE_WINDOW_MS = 10000L;
    private static final long PULSE_DELAY_MS = 160L;
    private static final long INITIAL_DELAY_MS = 12000L;
    /**
     * Pause after a finished background duel before tryStartDuel may run again; cancelled or
     * unstarted duels wait only RETRY_DELAY_MS.
     */
    private static final long RESULT_DELAY_MS = 45000L;
    private static final long RETRY_DELAY_MS = 5000L;
    private static final long ROUND_TIMEOUT_MS = 10000L;
    private static final long ROUND_STEP_MS = 180L;

    /**
     * Challenge timers: tickArena skips opponent polling until now has passed both of these, and
     * they are zeroed whenever a challenge ends.
     */
    private static long nextActionDeadline;
    private static long nextPollTime;
    /**
     * True only while finishChallenge is switching maps, so onLostBattle ignores battle losses
     * raised by that move.
     */
    private static boolean isSettling;
    /**
     * Earliest time tryStartDuel may look for a new background duel.
     */
    private static long nextCheckTime;
    /**
     * Background duel state: positions and entry ids of the two fighters, their remaining scores,
     * and the round counter. hasActiveDuel treats both ids being positive as a running duel.
     */
    private static long stepDeadline;
    private static long duelDeadline;
    /**
     * Player index that started the duel; tickArena cancels the duel when a different player is
     * current.
     */
    private static int duelSource;
    private static int leftIndex = -1;
    private static int rightIndex = -1;
    private static int leftRank;
    private static int rightRank;
    private static int leftScore;
    private static int rightScore;
    private static int duelRound;
    /**
     * Round-robin starting position for the next duel scan, also mixed into the attack seed in
     * advanceDuel.
     */
    private static int nextScanStart;

    private ArenaChallenge() {
    }

    /**
     * Fills every slotId with CLEARED_SLOT and zeroes slotCount, which makes isBoardValid fail
     * until fillBoardSlots rebuilds the ladder.
     */
    static void resetBoardSlots(KhanhNguyen9872.Character player) {
        if (player == null || player.slotIds == null) {
            return;
        }
        for (int i = 0; i < player.slotIds.length; i++) {
            player.slotIds[i] = CLEARED_SLOT;
        }
        player.slotCount = 0;
    }

    /**
     * Starts a fresh day: clears the ladder, stamps today, grants one attempt and wipes any
     * challenge bookkeeping in questFlags.
     */
    static void initDailyAttempts(KhanhNguyen9872.Character player) {
        if (player == null) {
            return;
        }
        resetBoardSlots(player);
        int[] q = player.questFlags;
        q[DAY_STAMP_SLOT] = currentDayStamp();
        q[ATTEMPTS_SLOT] = 1;
        clearChallengeSlots(q);
    }

    static void resetArenaState() {
        nextActionDeadline = 0L;
        nextPollTime = 0L;
        // Delays the first background duel by 12 seconds after a reset.
        nextCheckTime = System.currentTimeMillis() + INITIAL_DELAY_MS;
        resetDuelState();
        nextScanStart = 0;
        isSettling = false;
    }

    /**
     * Run for the current player to repair state after loading. It refreshes attempts and the
     * ladder. If a challenge was recorded or the player stands on scene 129, it releases the
     * opponent and moves the player back. The return point is chosen in this order: the saved
     * point, then home, then scene 22 at 228,192.
     */
    static void syncArenaState() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        refreshDailyAttempts(player);
        ensureBoardInitialized(player);
        if (nextCheckTime == 0L) {
            nextCheckTime = System.currentTimeMillis() + INITIAL_DELAY_MS;
        }

        int[] q = player.questFlags;
        int opponentSlot = q[OPPONENT_SLOT];
        // Nothing to restore when no opponent is recorded and the player is already outside the
        // arena.
        if (opponentSlot <= 0 && player.mapId != STATE_CHALLENGING) {
            return;
        }

        // Read the saved return point before clearChallengeSlots zeroes it.
        int mapId = q[SAVED_MAP_SLOT];
        int x = q[SAVED_X_SLOT];
        int y = q[SAVED_Y_SLOT];
        clearChallengeSlots(q);
        if (opponentSlot > 0) {
            BossSaveStore.release(opponentSlot);
        }

        // A cleared or never-set saved map is 0, which isValidSceneId rejects, so home is used
        // instead.
        if (!isValidSceneId(mapId) || mapId == STATE_CHALLENGING) {
            mapId = player.homeMapId;
            x = player.homeX;
            y = player.homeY;
        }
        if (!isValidSceneId(mapId) || mapId == STATE_CHALLENGING) {
            mapId = 22;
            x = 228;
            y = 192;
        }
        player.mapId = mapId;
        player.posX = (short) x;
        player.posY = (short) y;
        if (player.dead) {
            KhanhNguyen9872.markOnline(player);
        }
        ServerMessageHandler.clearStatusByte(player);
        ServerMessageHandler.resetZoneSlot();
        nextActionDeadline = 0L;
        nextPollTime = 0L;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Eligibility comes from the player's level, not an entry rank: 71 and above gives heaven, 50
     * to 70 gives earth, and anything lower or an entityY above 6 gives none.
     */
    static int boardTypeOf(KhanhNguyen9872.Character player) {
        if (player == null) {
            return BOARD_NONE;
        }
        int race = player.entityY & 0xFF;
        int level = player.level & 0xFF;
        if (race > 6) {
            return BOARD_NONE;
        }
        if (level >= 71) {
            return BOARD_HEAVEN;
        }
        if (level >= 50 && level <= 70) {
            return BOARD_EARTH;
        }
        return BOARD_NONE;
    }

    /**
     * Any value other than BOARD_HEAVEN, including BOARD_NONE, yields the second name.
     */
    static String boardName(int board) {
        return board == BOARD_HEAVEN ? "Thiên bảng" : "Địa bảng";
    }

    /**
     * Registers the player for the board matching their level and builds their ladder with the
     * player at the bottom. A player whose stored board already matches and is valid gets only the
     * confirmation message.
     */
    static void registerForBoard(int sessionId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int boardType = boardTypeOf(player);
        if (boardType == BOARD_NONE) {
            BattleMenu.sendMessage(sessionId, "Không có bảng nào phù hợp với bạn");
            return;
        }
        if ((player.boardType & 0xFF) == boardType && isBoardValid(player, boardType)) {
            BattleMenu.sendMessage(sessionId, "Bạn đã đăng ký thành công rồi");
            return;
        }
        player.boardType = (byte) boardType;
        // 32767 is above any slotLimit, so fillBoardSlots clamps it and places the player's empty
        // position last.
        fillBoardSlots(player, boardType, 32767);
        refreshDailyAttempts(player);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        if (nextCheckTime == 0L) {
            nextCheckTime = System.currentTimeMillis() + INITIAL_DELAY_MS;
        }
        BattleMenu.sendMessage(sessionId, "Bạn đã đăng ký thành công rồi");
    }

    /**
     * Sends a window of ladder positions above the player. Example with 21 positions and the
     * player at 15: from is 5 and to is 14, so positions 6 to 14 are listed. With the player at 5,
     * from goes negative and resets to 0, selected becomes 22 and to clamps to 21, so the whole
     * ladder is listed.
     */
    static void showBoardSlots(int sessionId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int boardType = boardTypeOf(player);
        if (boardType == BOARD_NONE) {
            BattleMenu.sendMessage(sessionId, "Không có bảng nào phù hợp với bạn");
            return;
        }
        if ((player.boardType & 0xFF) != boardType) {
            BattleMenu.sendMessage(sessionId, "Bạn phải đăng ký mới có thể sử dụng chức năng này");
            return;
        }

        ensureBoardSlots(player, boardType);
        int slotCount = player.slotCount & 0xFF;
        int selected = player.selectedPos & 0xFFFF;
        if (selected <= 0) {
            // selectedPos unset or zero falls back to the player's actual empty position.
            selected = findFirstVacantSlot(player);
        }

        int from = selected - 10;
        if (selected > slotCount) {
            selected = slotCount;
        }
        if (from < 0) {
            from = 0;
            selected = slotCount + 1;
        }
        int to = selected - 1;
        if (to > slotCount) {
            to = slotCount;
        }
        if (to < from) {
            to = from;
        }

        int count = to - from;
        String[] names = new String[count];
        int[] positions = new int[count];
        String[] states = new String[count];
        int out = 0;
        for (int pos = from; pos < to; pos++) {
            byte slot = player.slotIds[pos];
            // The player's own position shows their name and is always listed as open.
            if (slot == EMPTY_SLOT) {
                names[out] = player.playerName;
                states[out] = "có thể thách đấu";
            } else {
                // Stored bytes are store indices, so they are mapped to entry ids before looking
                // up names and duel status.
                int entryId = BossSaveStore.entryIdAt(slot & 0xFF);
                names[out] = BossSaveStore.entryName(entryId);
                states[out] = BossSaveStore.isInDuel(entryId) ? "đang đấu" : "có thể thách đấu";
            }
            positions[out] = pos + 1;
            out++;
        }
        ServerMessageHandler.sendRankedList(names, positions, states);
    }

    /**
     * With a matching registration it lists the first ten positions of the player's own ladder,
     * including the player. Otherwise it lists the first ten store entries whose rank value falls
     * in the requested tier, in store order.
     */
    static void showBoardRanking(int board) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        StringBuffer buffer = new StringBuffer(180);
        if ((player.boardType & 0xFF) == board) {
            ensureBoardSlots(player, board);
            int min = Math.min(10, player.slotCount & 0xFF);
            for (int rank = 0; rank < min; rank++) {
                buffer.append(rank + 1).append(". ").append(getSlotName(player, rank)).append("\n");
            }
        } else {
            int rank = 1;
            for (int index = 0; index < BossSaveStore.entryCount() && rank <= 10; index++) {
                int entryId = BossSaveStore.entryIdAt(index);
                if (rankTierOf(BossSaveStore.entryRankValue(entryId)) == board) {
                    buffer.append(rank++).append(". ").append(BossSaveStore.entryName(entryId)).append("\n");
                }
            }
        }
        KhanhNguyen9872.sendNamedPair(boardName(board), buffer.toString());
    }

    /**
     * Payload is an unsigned mode byte followed by a DataOutput UTF string. Requests are ignored
     * unless the player is on a valid scene and not already challenging. Payloads shorter than 2
     * bytes only show the player's own position.
     */
    static void handleChallengeResponse(byte[] data) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!isValidSceneId(player.mapId) || isChallenging(player)) {
            return;
        }
        if (data == null || data.length < 2) {
            showSelfSlot();
            return;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int mode = in.readUnsignedByte();
        String name = in.readUTF();
        in.close();

        // Mode 0 challenges no one; it only reports an error when the name is not registered in
        // the store. Every other mode starts a challenge.
        if (mode == 0) {
            if (player.playerName.equals(name)) {
                return;
            }
            if (!BossSaveStore.isRegistered(name)) {
                KhanhNguyen9872.sendCommand("Có lỗi xảy ra");
            }
            return;
        }
        challengePlayer(name);
    }

    private static void showSelfSlot() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int pos = player.selectedPos & 0xFFFF;
        // Falls back to position 1 when no position has been selected.
        if (pos <= 0) {
            pos = 1;
        }
        ServerMessageHandler.sendRankedList(
                new String[] { player.playerName },
                new int[] { pos },
                new String[] { "có thể thách đấu" });
    }

    /**
     * Starts a challenge against the named entry. The player must have an attempt left today and
     * be registered on their current tier. The target must be on the player's ladder, not dueling,
     * and at most 10 positions away from the player's own position.
     */
    private static void challengePlayer(String name) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.playerName.equals(name)) {
            KhanhNguyen9872.sendCommand("Không thể thách đấu chính bản thân mình");
            return;
        }
        refreshDailyAttempts(player);
        if (player.questFlags[ATTEMPTS_SLOT] <= 0) {
            KhanhNguyen9872.sendCommand("Bạn đã hết lượt thi đấu. Xin tiếp tục vào ngày hôm sau.");
            return;
        }
        int boardType = boardTypeOf(player);
        if (boardType == BOARD_NONE || (player.boardType & 0xFF) != boardType) {
            return;
        }

        ensureBoardSlots(player, boardType);
        int targetIndex = BossSaveStore.findIdByName(name);
        int targetSlot = findSlotOfRank(player, targetIndex);
        // findFirstVacantSlot is 1-based, so this is the player's 0-based position, or -1 when the
        // ladder has no empty position.
        int lastVacant = findFirstVacantSlot(player) - 1;
        if (targetIndex <= 0 || targetSlot < 0 || lastVacant < 0) {
            return;
        }
        if (BossSaveStore.isInDuel(targetIndex)) {
            KhanhNguyen9872.sendCommand("Người này đang thi đấu");
            return;
        }
        // Only opponents within 10 ranks of the player may be challenged.
        if (Math.abs((targetSlot + 1) - (lastVacant + 1)) > 10) {
            return;
        }

        int[] q = player.questFlags;
        q[OPPONENT_SLOT] = targetIndex;
        // Snapshot of the opponent's power, at least 1, which playTurn counts down as the
        // opponent's remaining health.
        q[RANK_SNAPSHOT_SLOT] = Math.max(1, BossSaveStore.entryPower(targetIndex));
        q[SAVED_MAP_SLOT] = player.mapId;
        q[SAVED_X_SLOT] = player.posX;
        q[SAVED_Y_SLOT] = player.posY;
        q[MOVE_COUNT_SLOT] = 0;

        // If the store cannot prepare the opponent, every questFlags slot is cleared so
        // isChallenging becomes false again.
        if (!BossSaveStore.prepareOpponent(targetIndex)) {
            clearChallengeSlots(q);
            return;
        }

        KhanhNguyen9872.markOnline(player);
        // Enters the arena scene at fixed coordinates and opens the 10 second window before
        // tickArena begins polling.
        KhanhNguyen9872.switchMap(STATE_CHALLENGING, 205, 264);
        EffectManager.setEffect(14, CHALLENGE_WINDOW_MS, 0);
        nextActionDeadline = System.currentTimeMillis() + CHALLENGE_WINDOW_MS;
        nextPollTime = nextActionDeadline;
        KhanhNguyen9872.sendStats(player);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Applies one attack by the player to the recorded opponent. It returns false when no matching
     * challenge is running. Example: snapshot 500 and power 120 leave 380; a power of 0 still
     * deals 1. Reaching 0 ends the challenge as a win.
     */
    static boolean playTurn(int opponentSlot, int power) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] q = player.questFlags;
        if (!isChallenging(player) || player.mapId != STATE_CHALLENGING || q[OPPONENT_SLOT] != opponentSlot) {
            return false;
        }

        // A dodge still counts as a move and is reported with zero damage, leaving the snapshot
        // unchanged.
        if (BossSaveStore.dodges(opponentSlot, q[MOVE_COUNT_SLOT])) {
            q[MOVE_COUNT_SLOT]++;
            sendChallengeRecord(opponentSlot, q[RANK_SNAPSHOT_SLOT], 0);
            KhanhNguyen9872.markDirty();
            return true;
        }

        int hit = Math.max(1, power);
        int remaining = q[RANK_SNAPSHOT_SLOT] - hit;
        if (remaining < 0) {
            remaining = 0;
        }
        q[RANK_SNAPSHOT_SLOT] = remaining;
        q[MOVE_COUNT_SLOT]++;
        sendChallengeRecord(opponentSlot, remaining, hit);

        if (remaining <= 0) {
            finishChallenge(true);
        } else {
            KhanhNguyen9872.markDirty();
        }
        return true;
    }

    /**
     * Ends a running challenge as a loss and returns whether there was one to end.
     */
    static boolean endActiveChallenge() throws Exception {
        if (!isChallenging(KhanhNguyen9872.currentPlayer())) {
            return false;
        }
        finishChallenge(false);
        return true;
    }

    /**
     * Called repeatedly for the current player. It first advances or cancels the background duel.
     * With no challenge running, it may start a new duel once nextCheckTime has passed. During a
     * challenge, it ends the challenge as a loss if the player left scene 129, and otherwise polls
     * the opponent at most every 160 ms.
     */
    static void tickArena() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        long now = System.currentTimeMillis();

        if (hasActiveDuel()) {
            // Only one duel exists across all players, so a duel owned by a different player index
            // is cancelled rather than advanced.
            if (duelSource != KhanhNguyen9872.getCurrentIndex()) {
                cancelDuel(now);
            } else {
                advanceDuel(player, now);
            }
        }

        if (!isChallenging(player)) {
            // A failed duel search retries after 5 seconds; a successful start leaves
            // nextCheckTime to be set when the duel ends.
            if (!hasActiveDuel() && now >= nextCheckTime && !tryStartDuel(player, now)) {
                nextCheckTime = now + RETRY_DELAY_MS;
            }
            return;
        }

        if (player.mapId != STATE_CHALLENGING) {
            finishChallenge(false);
            return;
        }
        if (now < nextActionDeadline || now < nextPollTime) {
            return;
        }

        int[] q = player.questFlags;
        int opponentSlot = q[OPPONENT_SLOT];
        if (opponentSlot <= 0) {
            finishChallenge(false);
            return;
        }
        // The move counter only grows when the store reports that the opponent actually moved.
        if (BossSaveStore.tryAdvanceMove(opponentSlot, q[MOVE_COUNT_SLOT])) {
            q[MOVE_COUNT_SLOT]++;
        }
        nextPollTime = now + PULSE_DELAY_MS;
    }

    /**
     * Scans the player's ladder round-robin from nextScanStart for a left entry and a right entry
     * up to 10 positions below it that the store allows to fight. The player's empty position
     * reads as rank 0 and is skipped. It needs at least 3 positions, seeds both scores from entry
     * power, announces the duel and returns true on success.
     */
    private static boolean tryStartDuel(KhanhNguyen9872.Character player, long now) throws Exception {
        if (player == null || isChallenging(player)) {
            return false;
        }
        int boardType = player.boardType & 0xFF;
        if (boardType == BOARD_NONE || boardType != boardTypeOf(player)) {
            return false;
        }

        ensureBoardSlots(player, boardType);
        int slotCount = player.slotCount & 0xFF;
        if (slotCount < 3) {
            return false;
        }
        int start = nextScanStart % slotCount;
        for (int offset = 0; offset < slotCount; offset++) {
            int leftPos = (start + offset) % slotCount;
            int leftEntry = getSlotRank(player, leftPos);
            if (leftEntry <= 0) {
                continue;
            }
            for (int step = 1; step <= 10 && leftPos + step < slotCount; step++) {
                int rightPos = leftPos + step;
                int rightEntry = getSlotRank(player, rightPos);
                if (rightEntry <= 0 || !BossSaveStore.canFight(leftEntry, rightEntry)) {
                    continue;
                }
                duelSource = KhanhNguyen9872.getCurrentIndex();
                leftIndex = leftPos;
                rightIndex = rightPos;
                leftRank = leftEntry;
                rightRank = rightEntry;
                leftScore = Math.max(1, BossSaveStore.entryPower(leftEntry));
                rightScore = Math.max(1, BossSaveStore.entryPower(rightEntry));
                duelRound = 0;
                stepDeadline = now + ROUND_STEP_MS;
                duelDeadline = now + ROUND_TIMEOUT_MS;
                // Moves the next scan past the chosen right position so successive duels spread
                // over the ladder.
                nextScanStart = (rightPos + 1) % slotCount;
                KhanhNguyen9872.sendLabeledPair(
                        "Thiên Địa",
                        new StringBuffer(String.valueOf(BossSaveStore.entryName(rightEntry)))
                                .append(" đang thách đấu hạng ")
                                .append(leftPos + 1)
                                .append(" của ")
                                .append(BossSaveStore.entryName(leftEntry))
                                .append(".").toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Plays one exchange per 180 ms step. The duel is cancelled if either position no longer holds
     * its entry. When a score is exhausted or 10 seconds pass, leftWinning decides the result.
     */
    private static void advanceDuel(KhanhNguyen9872.Character player, long now) throws Exception {
        if (!hasActiveDuel()) {
            return;
        }
        if (player == null || !isDuelActive(player)) {
            cancelDuel(now);
            return;
        }
        if (leftScore <= 0 || rightScore <= 0 || now >= duelDeadline) {
            endDuel(player, leftWinning(), now);
            return;
        }
        if (now < stepDeadline) {
            return;
        }

        // Even rounds subtract the store's attack result from leftScore and odd rounds from
        // rightScore. A negative result retries the same round after 80 ms, and zero counts as a
        // miss that still advances the round.
        boolean leftAttacks = (duelRound & 1) == 0;
        int result = BossSaveStore.attack(
                leftAttacks ? rightRank : leftRank,
                leftAttacks ? leftRank : rightRank,
                duelRound + nextScanStart,
                now);
        if (result < 0) {
            stepDeadline = now + 80L;
            return;
        }
        if (result > 0) {
            if (leftAttacks) {
                leftScore -= result;
                if (leftScore < 0) {
                    leftScore = 0;
                }
            } else {
                rightScore -= result;
                if (rightScore < 0) {
                    rightScore = 0;
                }
            }
        }
        duelRound++;
        stepDeadline = now + ROUND_STEP_MS;
        if (leftScore <= 0 || rightScore <= 0) {
            // The flag passed is true when the left entry's score ran out; endDuel then names the
            // right entry as winner.
            endDuel(player, leftScore <= 0, now);
        }
    }

    /**
     * Returns true when the right entry kept the larger share of its power. Example: left power
     * 100 with score 40 and right power 200 with score 120 give 12000 against 8000, so true. Exact
     * ties depend on the parity of duelRound plus rightRank.
     */
    private static boolean leftWinning() {
        long leftTotal = (long) rightScore * Math.max(1, BossSaveStore.entryPower(leftRank));
        long rightTotal = (long) leftScore * Math.max(1, BossSaveStore.entryPower(rightRank));
        if (leftTotal != rightTotal) {
            return leftTotal > rightTotal;
        }
        return ((duelRound + rightRank) & 1) == 0;
    }

    /**
     * When leftWon is true and both positions still hold the dueling entries, the two entries swap
     * so the right entry takes the higher position. The result is recorded in every case,
     * announced, and the next duel is delayed 45 seconds.
     */
    private static void endDuel(KhanhNguyen9872.Character player, boolean leftWon, long now) throws Exception {
        int leftRankValue = leftRank;
        int rightRankValue = rightRank;
        int leftPos = leftIndex + 1;

        if (leftWon && isDuelActive(player)) {
            byte tmp = player.slotIds[leftIndex];
            player.slotIds[leftIndex] = player.slotIds[rightIndex];
            player.slotIds[rightIndex] = tmp;
            // Resyncs the 1-based position of the player's empty slot after the ladder changed.
            player.selectedPos = (short) findFirstVacantSlot(player);
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.autoSave(30000L);
        }

        BossSaveStore.recordResult(leftRankValue, rightRankValue);
        String winner = leftWon ? BossSaveStore.entryName(rightRankValue) : BossSaveStore.entryName(leftRankValue);
        String loser = leftWon ? BossSaveStore.entryName(leftRankValue) : BossSaveStore.entryName(rightRankValue);
        KhanhNguyen9872.sendLabeledPair(
                "Thiên Địa",
                new StringBuffer(String.valueOf(winner))
                        .append(" đã thắng ")
                        .append(loser)
                        .append(leftWon
                                ? new StringBuffer(" và vươn lên hạng ").append(leftPos).append(".").toString()
                                : " và giữ vững thứ hạng.").toString());
        resetDuelState();
        nextCheckTime = now + RESULT_DELAY_MS;
    }

    /**
     * Still reports the pair to the store, then allows a new duel search after 5 seconds.
     */
    private static void cancelDuel(long now) {
        BossSaveStore.recordResult(leftRank, rightRank);
        resetDuelState();
        nextCheckTime = now + RETRY_DELAY_MS;
    }

    /**
     * Handles the player losing in the arena: it spends the day's attempt and clears the challenge
     * but does not move the player. syncArenaState later finds the player on scene 129 with a
     * cleared saved map and sends them home.
     */
    static void onLostBattle(int opponentSlot) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (isSettling || !isChallenging(player) || player.mapId != STATE_CHALLENGING || opponentSlot == STATE_CHALLENGING) {
            return;
        }
        player.questFlags[ATTEMPTS_SLOT] = 0;
        int slot = player.questFlags[OPPONENT_SLOT];
        clearChallengeSlots(player.questFlags);
        if (slot > 0) {
            BossSaveStore.release(slot);
        }
        KhanhNguyen9872.sendCommand("Bạn đã thua");
        KhanhNguyen9872.markDirty();
    }

    static void forfeitChallenge() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (isChallenging(player) && player.mapId == STATE_CHALLENGING) {
            finishChallenge(false);
        }
    }

    /**
     * Settles a challenge. On a win against an opponent above the player, the two positions swap
     * and selectedPos becomes the new rank. Example: player at index 7 and opponent at index 3
     * leave the player 4th. A loss zeroes the attempts. The player then returns to the saved point
     * or home.
     */
    private static void finishChallenge(boolean won) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!isChallenging(player)) {
            return;
        }
        int[] q = player.questFlags;
        int slot = q[OPPONENT_SLOT];
        int pos = findSlotOfRank(player, slot);
        int lastVacant = findFirstVacantSlot(player) - 1;
        // A win over an opponent at or below the player leaves the ladder unchanged.
        if (won && pos >= 0 && lastVacant >= 0 && pos < lastVacant) {
            byte tmp = player.slotIds[pos];
            player.slotIds[pos] = EMPTY_SLOT;
            player.slotIds[lastVacant] = tmp;
            player.selectedPos = (short) (pos + 1);
        } else if (!won) {
            q[ATTEMPTS_SLOT] = 0;
        }

        // Copy the return point before clearChallengeSlots zeroes the questFlags entries.
        int mapId = q[SAVED_MAP_SLOT];
        int x = q[SAVED_X_SLOT];
        int y = q[SAVED_Y_SLOT];
        clearChallengeSlots(q);
        if (slot > 0) {
            BossSaveStore.release(slot);
        }
        KhanhNguyen9872.markOnline(player);
        // Suppresses onLostBattle while the player is moved out of the arena map.
        isSettling = true;
        try {
            if (!isValidSceneId(mapId)) {
                mapId = player.homeMapId;
                x = player.homeX;
                y = player.homeY;
            }
            KhanhNguyen9872.switchMap(mapId, x, y);
        } finally {
            isSettling = false;
        }
        KhanhNguyen9872.sendStats(player);
        if (won) {
            KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã thắng và được thăng lên hạng ")
                    .append(player.selectedPos & 0xFFFF)
                    .toString());
        } else {
            KhanhNguyen9872.sendCommand("Bạn đã thua");
        }
        nextActionDeadline = 0L;
        nextPollTime = 0L;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Queues a packet of type 62 holding five ints: opponent id, remaining snapshot, damage, then
     * two zeros. When the snapshot reaches zero, it also queues a type 0 packet holding only the
     * opponent id.
     */
    private static void sendChallengeRecord(int opponentSlot, int remaining, int hit) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(20);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(opponentSlot);
        out.writeInt(remaining);
        out.writeInt(hit);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, stream.toByteArray());
        if (remaining <= 0) {
            ByteArrayOutputStream stream2 = new ByteArrayOutputStream(4);
            DataOutputStream out2 = new DataOutputStream(stream2);
            out2.writeInt(opponentSlot);
            out2.flush();
            KhanhNguyen9872.enqueuePacket((byte) 0, stream2.toByteArray());
        }
    }

    /**
     * Repairs the ladder only for players registered on one of the two boards.
     */
    private static void ensureBoardInitialized(KhanhNguyen9872.Character player) {
        int boardType = player.boardType & 0xFF;
        if (boardType == BOARD_HEAVEN || boardType == BOARD_EARTH) {
            ensureBoardSlots(player, boardType);
        }
    }

    /**
     * Keeps a valid ladder and only resyncs selectedPos. Otherwise it rebuilds the ladder, keeping
     * the player at their previous position when that position is in range.
     */
    private static void ensureBoardSlots(KhanhNguyen9872.Character player, int boardType) {
        if (isBoardValid(player, boardType)) {
            player.selectedPos = (short) findFirstVacantSlot(player);
            return;
        }
        int selected = player.selectedPos & 0xFFFF;
        fillBoardSlots(player, boardType, selected <= 0 ? 32767 : selected);
        KhanhNguyen9872.markDirty();
    }

    /**
     * Rebuilds the ladder from store order. Each position except pick - 1 takes the next store
     * index whose rank value falls in the tier. Example: with 5 matching entries and selected
     * 32767, slotLimit is 6 and the player ends up 6th. Store indices, not entry ids, are written
     * to slotIds.
     */
    private static void fillBoardSlots(KhanhNguyen9872.Character player, int boardType, int selected) {
        resetBoardSlots(player);
        int slotLimit = Math.min(MAX_BOARD_SLOTS, countBoardEntries(boardType) + 1);
        int pick = selected;
        if (pick < 1 || pick > slotLimit) {
            pick = slotLimit;
        }

        int cursor = 0;
        for (int pos = 0; pos < slotLimit; pos++) {
            if (pos == pick - 1) {
                player.slotIds[pos] = EMPTY_SLOT;
                continue;
            }
            while (cursor < BossSaveStore.entryCount()) {
                int entryId = BossSaveStore.entryIdAt(cursor);
                int index = cursor++;
                if (rankTierOf(BossSaveStore.entryRankValue(entryId)) == boardType) {
                    player.slotIds[pos] = (byte) index;
                    break;
                }
            }
        }
        player.slotCount = (byte) slotLimit;
        player.selectedPos = (short) pick;
    }

    /**
     * A ladder is valid when slotCount fits the array and exactly one position is EMPTY_SLOT.
     * Every other position must be a distinct, in-range store index in the requested tier.
     * CLEARED_SLOT fails the range check.
     */
    private static boolean isBoardValid(KhanhNguyen9872.Character player, int boardType) {
        if (player.slotIds == null) {
            return false;
        }
        int slotCount = player.slotCount & 0xFF;
        if (slotCount < 1 || slotCount > player.slotIds.length) {
            return false;
        }

        int emptyCount = 0;
        // Marks entry indices already placed, to reject duplicates.
        boolean[] seen = new boolean[BossSaveStore.entryCount()];
        for (int pos = 0; pos < slotCount; pos++) {
            byte slot = player.slotIds[pos];
            if (slot == EMPTY_SLOT) {
                emptyCount++;
                continue;
            }
            if (slot < 0 || slot >= BossSaveStore.entryCount()) {
                return false;
            }
            if (seen[slot]) {
                return false;
            }
            seen[slot] = true;
            if (rankTierOf(BossSaveStore.entryRankValue(BossSaveStore.entryIdAt(slot))) != boardType) {
                return false;
            }
        }
        return emptyCount == 1;
    }

    private static int countBoardEntries(int boardType) {
        int count = 0;
        for (int index = 0; index < BossSaveStore.entryCount(); index++) {
            if (rankTierOf(BossSaveStore.entryRankValue(BossSaveStore.entryIdAt(index))) == boardType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same thresholds as boardTypeOf, applied to an entry's rank value.
     */
    private static int rankTierOf(int rank) {
        if (rank >= 71) {
            return BOARD_HEAVEN;
        }
        if (rank >= 50 && rank <= 70) {
            return BOARD_EARTH;
        }
        return BOARD_NONE;
    }

    private static String getSlotName(KhanhNguyen9872.Character player, int pos) {
        byte slot = player.slotIds[pos];
        return slot == EMPTY_SLOT ? player.playerName : BossSaveStore.entryName(BossSaveStore.entryIdAt(slot & 0xFF));
    }

    /**
     * Returns the 1-based position of the player's empty slot, or 0 when there is none.
     */
    private static int findFirstVacantSlot(KhanhNguyen9872.Character player) {
        int slotCount = player.slotCount & 0xFF;
        for (int pos = 0; pos < slotCount; pos++) {
            if (player.slotIds[pos] == EMPTY_SLOT) {
                return pos + 1;
            }
        }
        return 0;
    }

    /**
     * Takes an entry id, converts it to the store index that slotIds holds, and returns that
     * entry's 0-based ladder position, or -1 when it is absent.
     */
    private static int findSlotOfRank(KhanhNguyen9872.Character player, int entryIndex) {
        if (entryIndex <= 0) {
            return -1;
        }
        int slotOfEntry = BossSaveStore.findSlotOfEntry(entryIndex);
        if (slotOfEntry < 0) {
            return -1;
        }
        int slotCount = player.slotCount & 0xFF;
        for (int pos = 0; pos < slotCount; pos++) {
            if ((player.slotIds[pos] & 0xFF) == slotOfEntry) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Returns the entry id at a position, or 0 for out-of-range positions and negative bytes such
     * as the player's empty slot.
     */
    private static int getSlotRank(KhanhNguyen9872.Character player, int pos) {
        if (player == null || player.slotIds == null || pos < 0 || pos >= (player.slotCount & 0xFF)) {
            return 0;
        }
        byte slot = player.slotIds[pos];
        return slot < 0 ? 0 : BossSaveStore.entryIdAt(slot);
    }

    /**
     * A duel stays active only while both recorded positions, left above right within the ladder,
     * still hold the same entry ids.
     */
    private static boolean isDuelActive(KhanhNguyen9872.Character player) {
        return hasActiveDuel()
                && player != null
                && player.slotIds != null
                && leftIndex >= 0
                && rightIndex > leftIndex
                && rightIndex < (player.slotCount & 0xFF)
                && getSlotRank(player, leftIndex) == leftRank
                && getSlotRank(player, rightIndex) == rightRank;
    }

    private static boolean hasActiveDuel() {
        return leftRank > 0 && rightRank > 0;
    }

    private static void resetDuelState() {
        stepDeadline = 0L;
        duelDeadline = 0L;
        duelSource = 0;
        leftIndex = -1;
        rightIndex = -1;
        leftRank = 0;
        rightRank = 0;
        leftScore = 0;
        rightScore = 0;
        duelRound = 0;
    }

    /**
     * Grants one attempt when the stored day differs from today. This also covers a new player
     * whose slot is still 0, because stamps start at 1.
     */
    private static void refreshDailyAttempts(KhanhNguyen9872.Character player) {
        int stamp = currentDayStamp();
        if (player.questFlags[DAY_STAMP_SLOT] == stamp) {
            return;
        }
        player.questFlags[DAY_STAMP_SLOT] = stamp;
        player.questFlags[ATTEMPTS_SLOT] = 1;
        KhanhNguyen9872.markDirty();
    }

    private static int currentDayStamp() {
        // Whole days since the epoch plus one, so a stamp is never 0.
        return (int) (System.currentTimeMillis() / 86400000L) + 1;
    }

    /**
     * A positive recorded opponent is the only marker of a running challenge.
     */
    private static boolean isChallenging(KhanhNguyen9872.Character player) {
        return player != null && player.questFlags[OPPONENT_SLOT] > 0;
    }

    /**
     * Fixed set of twelve scenes accepted as return points; any other id falls back to home.
     */
    private static boolean isValidSceneId(int id) {
        switch (id) {
            case 1:
            case 10:
            case 17:
            case 22:
            case 27:
            case 32:
            case 38:
            case 43:
            case 48:
            case 72:
            case 138:
            case 162:
                return true;
            default:
                return false;
        }
    }

    /**
     * Zeroes every challenge slot, but not the day stamp or attempts, which refreshDailyAttempts
     * owns.
     */
    private static void clearChallengeSlots(int[] q) {
        q[OPPONENT_SLOT] = 0;
        q[RANK_SNAPSHOT_SLOT] = 0;
        q[SAVED_MAP_SLOT] = 0;
        q[SAVED_X_SLOT] = 0;
        q[SAVED_Y_SLOT] = 0;
        q[MOVE_COUNT_SLOT] = 0;
    }
}
