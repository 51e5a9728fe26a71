/*
 * Runs a timed cave run of six stages for the current player, keeping all of its state in the
 * player's questFlags array. enterStage uses up the entry in slot 100, saves a return position and
 * moves the player to the stage's start map. addProgress raises a progress counter and, through
 * handleTile, advances a step value; canOpenGate and canPassTile read that step to decide which
 * stage maps may be entered. Finishing records an end time, and grantCaveReward turns progress
 * into items once. closeCaveIfExpired runs at the start of several entry points; it sends the
 * player back and clears the run one hour after the start, or one minute after finishing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class CaveManager {
    /**
     * Map ids of each stage in unlock order, indexed like stageInfo. Rows 2 and 5 are never
     * scanned, because isTileOfGroup lists those stages' maps itself, so the -1 and -2 entries
     * never match.
     */
    static final int[][] tileGroups = new int[][]{
        {91, 92, 93},
        {94, 95, 96, 97},
        {105, -1, 109},
        {114, 115, 116},
        {125, 126, 127, 128},
        {-2}
    };

    static final int[] gateKeyIds = new int[]{106, 107, 108};
    /**
     * Map id tied to each bit of KEY_MASK in the final stage. handleTile uses it to tell whether
     * the bit it just removed belongs to the map the player stands on.
     */
    static final int[] keyItemIds = new int[]{157, 158, 159};

    static final int[][] stageInfo = new int[][]{
        // map id, x, y, stage index, required level
        {91, 35, 264, 0, 35},
        {94, 35, 408, 1, 45},
        {105, 35, 360, 2, 55},
        {114, 35, 576, 3, 65},
        {125, 35, 552, 4, 75},
        {157, 60, 264, 5, 95}
    };

    /**
     * Item code granted by grantCaveReward for each stage index. The item is granted once for
     * every stageUnitSize points of progress.
     */
    static final int[] stageCodes = new int[]{272, 272, 282, 282, 282, 647};
    /**
     * Progress points per reward item, by stage index. For example, stage 2 with 100 points gives
     * 100 / 33 = 3 items.
     */
    static final int[] stageUnitSize = new int[]{10, 10, 33, 33, 33, 27};

    private static final int SECONDS_PER_HOUR = 3600;
    private static final int SECONDS_PER_MINUTE = 60;
    static final int SPECIAL_ID = 138;
    static final int MAX_TIMER = 120000000;
    static final int TIMER_LIMIT = 75;

    // indices into the player's quest flag array
    static final int ACTIVE_FLAG = 54;
    static final int STAGE_INDEX = 55;
    static final int PROGRESS_COUNTER = 56;
    static final int DONE_FLAG = 57;
    static final int FINISHED_FLAG = 58;
    static final int STEP_STATE = 59;
    static final int SAVED_S = 60;
    static final int SAVED_T = 61;
    static final int SAVED_U = 62;
    static final int START_TIME = 63;
    static final int END_TIME = 64;
    static final int BEST_PROGRESS = 65;
    static final int KEY_MASK = 66;
    static final int BOSS_FLAG = 67;
    static final int BOSS_TIMER_A = 68;
    static final int BOSS_TIMER_B = 69;

    private CaveManager() {
    }

    /**
     * Clears any run, active or finished, and moves the player out only if they stand on a cave
     * map. The return position is read before resetCaveState zeroes the saved slots.
     */
    static void updateCave() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0) {
            return;
        }
        boolean inCave = isKnownTile(player.mapId);
        int returnMap = flags[SAVED_S];
        int returnX = flags[SAVED_T];
        int returnY = flags[SAVED_U];
        resetCaveState(flags);
        if (inCave) {
            // A return map is rejected if it lies outside 0..176, is itself a cave map or falls in
            // 150..152. It is first replaced by the player's saved position, then by a fixed map
            // and coordinates.
            if (returnMap < 0 || returnMap > 176 || isKnownTile(returnMap) || returnMap >= 150 && returnMap <= 152) {
                returnMap = player.savedMapId;
                returnX = player.savedX;
                returnY = player.savedY;
            }
            if (returnMap < 0 || returnMap > 176 || isKnownTile(returnMap) || returnMap >= 150 && returnMap <= 152) {
                returnMap = 22;
                returnX = 1741;
                returnY = 264;
            }
            player.mapId = returnMap;
            player.posX = (short) returnX;
            player.posY = (short) returnY;
            // A player flagged dead is passed to markOnline before the position is sent.
            if (player.dead) {
                KhanhNguyen9872.markOnline(player);
            }
            KhanhNguyen9872.sendPosition();
            KhanhNguyen9872.flush();
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * stage is 1-based and must fall within 1..6. While a run is active, the argument is ignored
     * and the player is sent back to the start map of the stage already in progress.
     */
    static void enterStage(int stage) throws Exception {
        if (stage < 1 || stage > stageInfo.length) {
            return;
        }
        if (closeCaveIfExpired()) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] != 0) {
            if (flags[FINISHED_FLAG] != 0) {
                KhanhNguyen9872.sendMessage("Hình trình khám phá hang động đã kết thúc.");
                return;
            }
            int index = clampStage(flags[STAGE_INDEX]);
            int[] info = stageInfo[index];
            KhanhNguyen9872.switchMap(info[0], info[1], info[2]);
            sendProgress();
            return;
        }
        int[] info = stageInfo[stage - 1];
        // Passes level, the 1-based stage and the required level. For example, level 47 at stage 2
        // (required 45) matches because 47/10 == 45/10 == 4; level 85 at stage 5 matches through
        // the 70..89 band.
        if (!isGateMatch(player.level, stage, info[4])) {
            KhanhNguyen9872.sendMessage("Cấp độ không phù hợp");
            return;
        }
        // Slot 100 holds whether an entry is available. It is set to 0 here and only
        // claimExtraEntry sets it back to 1.
        if (flags[100] <= 0) {
            KhanhNguyen9872.sendMessage("Bạn đã hết lượt vào hang động.");
            return;
        }
        flags[100] = 0;
        flags[ACTIVE_FLAG] = 1;
        flags[STAGE_INDEX] = info[3];
        flags[PROGRESS_COUNTER] = 0;
        flags[DONE_FLAG] = 0;
        flags[FINISHED_FLAG] = 0;
        flags[STEP_STATE] = 0;
        flags[SAVED_S] = player.mapId;
        flags[SAVED_T] = player.posX;
        flags[SAVED_U] = player.posY;
        // currentTimeSeconds never returns 0, so a non-zero START_TIME always marks a started run
        // for elapsedSince.
        flags[START_TIME] = currentTimeSeconds();
        flags[END_TIME] = 0;
        flags[KEY_MASK] = 0;
        flags[BOSS_FLAG] = 0;
        flags[BOSS_TIMER_A] = 0;
        flags[BOSS_TIMER_B] = 0;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.switchMap(info[0], info[1], info[2]);
        return;
    }

    /**
     * Returns true for any move outside an active run or from a map outside the current stage.
     * From inside the stage, the target map must belong to the same stage, the run must not be
     * finished and canPassTile must allow it for the current step. An expired run is closed and
     * the move refused.
     */
    static boolean canOpenGate(int tile, int gate) throws Exception {
        if (closeCaveIfExpired()) {
            return false;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] != 0 && isTileOfGroup(clampStage(flags[STAGE_INDEX]), tile)) {
            int index = clampStage(flags[STAGE_INDEX]);
            if (flags[FINISHED_FLAG] == 0 && isTileOfGroup(index, gate) && canPassTile(index, gate, flags)) {
                return true;
            }
            KhanhNguyen9872.sendMessage("Cửa này vẫn chưa được mở.");
            return false;
        }
        return true;
    }

    static boolean isTileInStage(int tile) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] != 0 && isTileOfGroup(clampStage(flags[STAGE_INDEX]), tile)) {
            return true;
        }
        return false;
    }

    /**
     * kind 2 adds 5 plus nextRandom(16), kind 1 adds 6 and any other kind adds 1. Steps advance
     * only when isSoldOut() reports true after the gain, and only for maps of the active stage.
     */
    static void addProgress(int targetX, int targetY, int kind) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0) {
            return;
        }
        if (flags[FINISHED_FLAG] != 0) {
            return;
        }
        if (!isTileOfGroup(clampStage(flags[STAGE_INDEX]), player.mapId)) {
            return;
        }
        int gain;
        if (kind == 2) {
            gain = 5 + KhanhNguyen9872.nextRandom(16);
        } else if (kind == 1) {
            gain = 6;
        } else {
            gain = 1;
        }
        flags[PROGRESS_COUNTER] += gain;
        sendProgress();
        if (KhanhNguyen9872.isSoldOut()) {
            handleTile(player.mapId, flags);
        }
        KhanhNguyen9872.markDirty();
    }

    /**
     * Works only during the boss phase on map 128. Negative seconds are stored as 0 and any slot
     * other than 0 or 1 is ignored.
     */
    static void setBossTimer(int slot, int seconds) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0 || flags[BOSS_FLAG] == 0 || player.mapId != 128) {
            return;
        }
        if (slot == 0) {
            flags[BOSS_TIMER_A] = Math.max(0, seconds);
        } else if (slot == 1) {
            flags[BOSS_TIMER_B] = Math.max(0, seconds);
        } else {
            return;
        }
        KhanhNguyen9872.markDirty();
    }

    static boolean isBossReady(int tile) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (tile == 128 && flags[ACTIVE_FLAG] != 0 && clampStage(flags[STAGE_INDEX]) == 4 && flags[BOSS_FLAG] != 0) {
            return true;
        }
        return false;
    }

    static int getBossTimer(int slot) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        // Any slot other than 0 reads timer B. The flags are read whether or not a run is active.
        return slot == 0 ? flags[BOSS_TIMER_A] : flags[BOSS_TIMER_B];
    }

    static void grantCaveReward() throws Exception {
        if (closeCaveIfExpired()) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0 || flags[DONE_FLAG] != 0) {
            return;
        }
        int index = clampStage(flags[STAGE_INDEX]);
        // One item per full unit of progress, plus one if the run was finished. For example, stage
        // index 2 with 100 points and an END_TIME gives 3 + 1 = 4 items of code 282.
        int quota = flags[PROGRESS_COUNTER] / stageUnitSize[index];
        if (flags[END_TIME] > 0) {
            quota++;
        }
        if (quota > 0) {
            Inventory.addItem(stageCodes[index], quota, true, (byte) 0, (byte) 0);
        }
        // DONE_FLAG is set even when the quota is 0, so a run can pay out only once.
        flags[DONE_FLAG] = 1;
        if (quota > flags[BEST_PROGRESS]) {
            flags[BEST_PROGRESS] = quota;
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    /**
     * Returns true if the call took over the player's handling, either by closing an expired run
     * or by reviving a dead player inside the active stage at its start map. It returns false for
     * living players and for players outside the stage.
     */
    static boolean tryBossBattle() throws Exception {
        if (closeCaveIfExpired()) {
            return true;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.dead) {
            return false;
        }
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0 || !isTileOfGroup(clampStage(flags[STAGE_INDEX]), player.mapId)) {
            return false;
        }
        int[] info = stageInfo[clampStage(flags[STAGE_INDEX])];
        KhanhNguyen9872.markOnline(player);
        KhanhNguyen9872.sendHeartbeat();
        KhanhNguyen9872.switchMap(info[0], info[1], info[2]);
        KhanhNguyen9872.sendStats(player);
        return true;
    }

    static void refreshCave() throws Exception {
        closeCaveIfExpired();
    }

    /**
     * Grants a new entry only when none is left, the slot 101 allowance is still set and no
     * unfinished run is active. A finished run is cleared first, so the new entry starts clean.
     */
    static void claimExtraEntry(int slot) throws Exception {
        // The result is ignored: an expired run is closed here and the checks below then see it
        // cleared.
        closeCaveIfExpired();
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[100] != 0) {
            KhanhNguyen9872.sendCommand("Bạn vẫn còn lượt vào hang động.");
            return;
        }
        if (flags[101] == 0) {
            KhanhNguyen9872.sendCommand("Đã hết lượt sử dụng.");
            return;
        }
        if (flags[ACTIVE_FLAG] != 0 && flags[FINISHED_FLAG] == 0) {
            KhanhNguyen9872.sendCommand("Hang động hiện tại vẫn chưa kết thúc.");
            return;
        }
        if (flags[ACTIVE_FLAG] != 0) {
            resetCaveState(flags);
        }
        flags[100] = 1;
        flags[PROGRESS_COUNTER] = 0;
        flags[DONE_FLAG] = 0;
        flags[101] = 0;
        // The item in the given inventory slot is removed only after every check has passed.
        Inventory.removeItem(slot, 1);
        KhanhNguyen9872.sendCommand("Bạn nhận được thêm 1 lần khám phá hang động.");
    }

    private static boolean closeCaveIfExpired() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] flags = player.questFlags;
        if (flags[ACTIVE_FLAG] == 0) {
            return false;
        }
        int now = currentTimeSeconds();
        boolean expired;
        // A finished run stays open for one minute after END_TIME, an unfinished one for one hour
        // after START_TIME. For example, START_TIME 1000 and now 4600 gives 3600, which counts as
        // expired.
        if (flags[FINISHED_FLAG] != 0) {
            expired = elapsedSince(now, flags[END_TIME]) >= SECONDS_PER_MINUTE;
        } else {
            expired = elapsedSince(now, flags[START_TIME]) >= SECONDS_PER_HOUR;
        }
        if (!expired) {
            return false;
        }
        int returnMap = flags[SAVED_S];
        int returnX = flags[SAVED_T];
        int returnY = flags[SAVED_U];
        // A dead player is brought back with markOnline and a heartbeat before the map switch, and
        // their stats are sent after it.
        boolean online = player.dead;
        if (online) {
            KhanhNguyen9872.markOnline(player);
            KhanhNguyen9872.sendHeartbeat();
        }
        resetCaveState(flags);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.switchMap(returnMap, returnX, returnY);
        if (online) {
            KhanhNguyen9872.sendStats(player);
        }
        KhanhNguyen9872.sendCommand("Cửa hang động đã được khép lại.");
        return true;
    }

    /**
     * Advances the step for the map the player stands on, in the stage's fixed map order, and
     * unlocks the next map. The step < n guards stop a repeat visit from announcing the same map
     * twice. Reaching a stage's last map calls finishCave.
     */
    private static void handleTile(int tile, int[] flags) throws Exception {
        int index = clampStage(flags[STAGE_INDEX]);
        int step = flags[STEP_STATE];
        if (index == 0) {
            if (tile == 91 && step < 1) {
                flags[STEP_STATE] = 1;
                announceUnlock(92);
            } else if (tile == 92 && step < 2) {
                flags[STEP_STATE] = 2;
                announceUnlock(93);
            } else if (tile == 93) {
                finishCave(flags);
            }
        } else if (index == 1) {
            if (tile == 94 && step < 1) {
                flags[STEP_STATE] = 1;
                announceUnlock(95);
            } else if (tile == 95 && step < 2) {
                flags[STEP_STATE] = 2;
                announceUnlock(96);
            } else if (tile == 96 && step < 3) {
                flags[STEP_STATE] = 3;
                announceUnlock(97);
            } else if (tile == 97) {
                finishCave(flags);
            }
        } else if (index == 2) {
            if (tile == 105 && step < 1) {
                flags[STEP_STATE] = 1;
                announceUnlock(106);
                announceUnlock(107);
                announceUnlock(108);
            } else if (tile >= 106 && tile <= 108 && step >= 1) {
                // Stage 2 records each side map 106..108 as bit 0..2 of KEY_MASK. All three bits
                // (mask 7) are needed before 109 opens.
                flags[KEY_MASK] |= 1 << (tile - 106);
                if ((flags[KEY_MASK] & 7) == 7 && flags[STEP_STATE] < 2) {
                    flags[STEP_STATE] = 2;
                    announceUnlock(109);
                }
            } else if (tile == 109 && step >= 2) {
                finishCave(flags);
            }
        } else if (index == 3) {
            if (tile == 114 && step < 1) {
                flags[STEP_STATE] = 1;
                announceUnlock(115);
            } else if (tile == 115 && step < 2) {
                flags[STEP_STATE] = 2;
                announceUnlock(116);
            } else if (tile == 116) {
                finishCave(flags);
            }
        } else if (index == 4) {
            if (tile == 125 && step < 1) {
                flags[STEP_STATE] = 1;
                announceUnlock(126);
            } else if (tile == 126 && step < 2) {
                flags[STEP_STATE] = 2;
                announceUnlock(127);
            } else if (tile == 127 && step < 3) {
                flags[STEP_STATE] = 3;
                announceUnlock(128);
            } else if (tile == 128 && flags[BOSS_FLAG] == 0) {
                flags[BOSS_FLAG] = 1;
                flags[BOSS_TIMER_A] = MAX_TIMER;
                flags[BOSS_TIMER_B] = MAX_TIMER;
                KhanhNguyen9872.refreshState2();
            } else if (tile == 128) {
                finishCave(flags);
            }
        } else {
            // The final stage collects maps 157, 158 and 159 as bits 1, 2 and 4 of KEY_MASK,
            // sharing the slot that stage 2 uses.
            int bit = 0;
            if (tile == 157) {
                bit = 1;
            } else if (tile == 158) {
                bit = 2;
            } else if (tile == 159) {
                bit = 4;
            }
            if (bit == 0) {
                return;
            }
            flags[KEY_MASK] |= bit;
            if ((flags[KEY_MASK] & 7) == 7) {
                // with all three parts there is a 50% chance to finish, otherwise one part is lost again
                boolean success = KhanhNguyen9872.nextRandom(2) == 0;
                if (success) {
                    finishCave(flags);
                } else {
                    // Clears bit 0, 1 or 2 at random. refreshState2 runs when the cleared bit
                    // belongs to the current map.
                    int index2 = KhanhNguyen9872.nextRandom(3);
                    flags[KEY_MASK] &= ~(1 << index2);
                    if (tile == keyItemIds[index2]) {
                        KhanhNguyen9872.refreshState2();
                    }
                }
            }
        }
    }

    /**
     * Does nothing once FINISHED_FLAG is set, so repeated calls never restart the one-minute close
     * window or count slot 5 twice.
     */
    private static void finishCave(int[] flags) throws Exception {
        if (flags[FINISHED_FLAG] != 0) {
            return;
        }
        flags[FINISHED_FLAG] = 1;
        flags[END_TIME] = currentTimeSeconds();
        flags[5]++;
        QuestManager.onEvent39Two();
        KhanhNguyen9872.sendCommand(
            "Hành trình khám phá hang động đã kết thúc, hãy đến Kanata để đánh giá và nhận thưởng.");
    }

    private static void sendProgress() throws Exception {
        // The payload is 3 bytes: the sub-code -84, then the progress counter as a short. Only the
        // low 16 bits are written, so values above 32767 wrap.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(3);
        DataOutputStream outputStream = new DataOutputStream(stream);
        outputStream.writeByte(-84);
        outputStream.writeShort(KhanhNguyen9872.currentPlayer().questFlags[PROGRESS_COUNTER]);
        outputStream.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, stream.toByteArray());
    }

    private static void announceUnlock(int mapId) throws Exception {
        KhanhNguyen9872.sendCommand(KhanhNguyen9872.readMapName(mapId) + " đã mở.");
    }

    /**
     * Matches when both levels fall in the same band of ten. Otherwise, stage 5 accepts levels
     * 70..89 and stage 6 accepts levels of 90 and above.
     */
    private static boolean isGateMatch(int groupIndex, int tile, int mapId) {
        if (groupIndex / 10 == mapId / 10) {
            return true;
        }
        return tile == 5 && groupIndex >= 70 && groupIndex <= 89 || tile == 6 && groupIndex >= 90;
    }

    /**
     * Each map needs the step that handleTile sets when the previous map is handled. The first map
     * of every stage is always passable, and all three final-stage maps are passable from the
     * start.
     */
    private static boolean canPassTile(int index, int tile, int[] flags) {
        int step = flags[STEP_STATE];
        if (index == 0) {
            return tile == 91 || tile == 92 && step >= 1 || tile == 93 && step >= 2;
        }
        if (index == 1) {
            return tile == 94 || tile == 95 && step >= 1 || tile == 96 && step >= 2 || tile == 97 && step >= 3;
        }
        if (index == 2) {
            return tile == 105 || tile >= 106 && tile <= 108 && step >= 1 || tile == 109 && step >= 2;
        }
        if (index == 3) {
            return tile == 114 || tile == 115 && step >= 1 || tile == 116 && step >= 2;
        }
        if (index == 4) {
            return tile == 125 || tile == 126 && step >= 1 || tile == 127 && step >= 2
                || tile == 128 && step >= 3;
        }
        return tile == 157 || tile == 158 || tile == 159;
    }

    private static boolean isTileOfGroup(int index, int tile) {
        if (index == 2) {
            return tile == 105 || tile == 106 || tile == 107 || tile == 108 || tile == 109;
        }
        if (index == 5) {
            return tile == 157 || tile == 158 || tile == 159;
        }
        int[] tiles = tileGroups[index];
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == tile) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKnownTile(int tile) {
        for (int i = 0; i < stageInfo.length; i++) {
            if (isTileOfGroup(i, tile)) {
                return true;
            }
        }
        return false;
    }

    private static int clampStage(int stage) {
        // An out-of-range stage index is treated as stage 0 rather than raising an error.
        return stage >= 0 && stage < stageInfo.length ? stage : 0;
    }

    private static int currentTimeSeconds() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        // A clock value of 0 or less is returned as 1, because 0 in the time slots means unset.
        return now <= 0 ? 1 : now;
    }

    private static int elapsedSince(int now, int since) {
        // Returns 0 for an unset start or a clock that has gone backwards, so such a run never
        // expires.
        if (since <= 0 || now < since) {
            return 0;
        }
        return now - since;
    }

    // clears all cave slots except the best progress record
    private static void resetCaveState(int[] flags) {
        // Slots 100 and 101 lie outside this range, so the entry allowances survive a reset.
        for (int i = ACTIVE_FLAG; i <= BOSS_TIMER_B; i++) {
            if (i != BEST_PROGRESS) {
                flags[i] = 0;
            }
        }
    }
}
