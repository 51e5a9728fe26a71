/*
 * Runs a timed six-stage group challenge in rooms 112 and 113, and rewrites the monster lists in
 * those rooms' map data to show the challenge's monsters. All state is static, so there is one
 * event at a time. enterEvent starts an hour-long timer and records a return point. canMove gates
 * room changes, and setStageHp and onBattleResult record HP and kills. tickEvent then applies what
 * they flag: the first visit to 112 starts stage 1, a cleared room causes a deferred advance, and
 * timeout or leaving both rooms ends the event. Room 113 holds one barrier monster, re-armed by
 * crossings into 112. Room 112 uses the map's own monsters in stages 1-5 and one boss in stage 6.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class BeastGateEvent {
    static final int gateRoomId = 112;
    static final int beastRoomId = 113;

    private static final int minLevel = 50;

    private static final int eventDurationSeconds = 3600;   // 1 giờ
    private static final int respawnSeconds = 15;

    private static final int defaultHp = 500000;
    private static final int defaultAttackId = 68;
    private static final int defaultDefenseId = 992;

    private static final int beastId = 62;
    private static final int beastHpFirst = 15000000;
    private static final int beastDefense = 830;

    private static final int finalDefaultAttackId = 68;
    private static final int finalBossHp = 20000000;
    private static final int finalDefenseId = 992;

    private static final int firstGateId = 112;
    private static final int secondGateId = 113;

    /**
     * When false, nearly every public method returns its default or passes data through unchanged.
     */
    private static boolean eventActive;
    /**
     * Set by onBattleResult when a stage 1-5 room is cleared and consumed by the next tickEvent,
     * so the stage change always waits for a tick.
     */
    private static boolean pendingAdvance;
    /**
     * Set once the stage-6 boss dies; from then on canMove refuses crossings from 113 into 112.
     */
    private static boolean gateClosed;

    /**
     * Return point used by failEvent; enterEvent overwrites it with the position at entry, and
     * resetEvent puts these defaults back.
     */
    private static int savedRoom = 22;
    private static short savedX = 228;
    private static short savedY = 192;
    /**
     * Absolute end time in milliseconds; 0 means unset and makes remainingSeconds report 0.
     */
    private static long eventEndMillis;

    /**
     * 0 before the first stage, 1-5 for monster stages, 6 for the boss stage.
     */
    private static int currentStage;

    /**
     * Counts the crossings from 113 into 112 that re-armed the barrier; after 5 such crossings,
     * later ones still succeed but leave barrierHp alone.
     */
    private static int exitAttempts;
    /**
     * HP of the single monster in room 113; above 0 it is listed in the patched data, at 0 it is
     * dropped.
     */
    private static int barrierHp;
    /**
     * Per-record HP for room 112, indexed by record position; a null or short array is grown
     * lazily by ensureStageCapacity with the stage default.
     */
    private static int[] stageHp;

    private BeastGateEvent() {
    }

    /**
     * Called through failEvent on timeout and by tickEvent when the player is outside both rooms.
     */
    static void resetEvent() {
        eventActive = false;
        pendingAdvance = false;
        gateClosed = false;
        savedRoom = 22;
        savedX = 228;
        savedY = 192;
        eventEndMillis = 0L;
        currentStage = 0;
        exitAttempts = 0;
        barrierHp = 0;
        stageHp = null;
    }

    /**
     * Acts only when no event runs but the player still stands in 112 or 113; it moves the player
     * to the position stored on the player object, not to the event's saved fields.
     */
    static void restoreRoomState() throws Exception {
        if (eventActive) {
            return;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.mapId != gateRoomId && player.mapId != beastRoomId) {
            return;
        }

        player.mapId = player.savedMapId;
        player.posX = player.savedX;
        player.posY = player.savedY;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    static void enterEvent() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.level < minLevel) {
            KhanhNguyen9872.sendMessage("Yêu cầu trình độ cấp 50 trở lên mới có thể tham gia");
            return;
        }

        if (!BossSaveStore.hasFullParty()) {
            KhanhNguyen9872.sendMessage("Phải lập nhóm và đủ 6 người thì ta mới cho vào.");
            return;
        }

        // A second entry while the event runs keeps the timer, stage and return point and only
        // warps the player again.
        if (!eventActive) {
            eventActive = true;
            pendingAdvance = false;
            gateClosed = false;
            savedRoom = player.mapId;
            savedX = player.posX;
            savedY = player.posY;
            currentStage = 0;
            exitAttempts = 0;
            barrierHp = 0;
            stageHp = null;
            // 3600000 ms equals eventDurationSeconds; the end time is fixed at first entry.
            eventEndMillis = System.currentTimeMillis() + 3600000L;
        }

        // Entry always lands at (35, 360) in room 113, never directly in 112.
        KhanhNguyen9872.switchMap(secondGateId, 35, 360);
        KhanhNguyen9872.sendTradeLimit(remainingSeconds());
    }

    /**
     * Moves that touch neither event room always pass, and every other move fails while the event
     * is inactive. Inside the event only 113 to 112 can pass. Moves from 112 to 113, between an
     * event room and an outside room, and from an event room to itself are refused with a message.
     */
    static boolean canMove(int fromRoom, int toRoom) throws Exception {
        boolean fromEvent = isEventRoom(fromRoom);
        boolean toEvent = isEventRoom(toRoom);
        if (!fromEvent && !toEvent) {
            return true;
        }

        if (!eventActive) {
            KhanhNguyen9872.sendMessage("Thất thú ải đã đóng");
            return false;
        }

        if (fromRoom == secondGateId && toRoom == firstGateId) {
            // remainingSeconds rounds up and the end is set 3600 s after entry, so this refuses
            // only while more than a full hour remains.
            if (remainingSeconds() > 3600) {
                KhanhNguyen9872.sendMessage("Cửa ải chưa được mở.");
                return false;
            }

            if (gateClosed) {
                KhanhNguyen9872.sendMessage("Thất thú ải đã khép lại.");
                return false;
            }

            // Each of the first five crossings resets the barrier to its full 15000000 HP, so room
            // 113 lists it again.
            if (exitAttempts < 5) {
                exitAttempts++;
                barrierHp = beastHpFirst;
            }
            return true;
        }

        if (fromRoom == firstGateId && toRoom == secondGateId) {
            KhanhNguyen9872.sendMessage("Lối ra đã bị chặn. Bạn chỉ còn cách tiêu diệt hết số quái trong ải");
            return false;
        }


        // Reached by moves between an event room and an outside room and by moves from an event
        // room to itself, because the two crossing pairs returned above.
        if (fromEvent || toEvent) {
            KhanhNguyen9872.sendMessage("Lối đi của Thất thú ải đã đóng.");
            return false;
        }
        return true;
    }

    /**
     * Handles a dead player inside the event: it revives them at room 113's entry point and
     * resends stats and the timer. It returns false when no event runs, the player is outside both
     * rooms or the player is alive, so the caller's own handling runs instead.
     */
    static boolean exitGroupRoom() throws Exception {
        if (!eventActive || !isEventRoom(KhanhNguyen9872.getSlot())) {
            return false;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.dead) {
            return false;
        }

        // Read before switchMap changes mapId; true means the player died inside 112, which
        // prompts the next member.
        boolean leftGate = (player.mapId == firstGateId);
        KhanhNguyen9872.markOnline(player);
        KhanhNguyen9872.sendHeartbeat();
        KhanhNguyen9872.switchMap(secondGateId, 35, 360);
        KhanhNguyen9872.sendStats(player);
        KhanhNguyen9872.sendTradeLimit(remainingSeconds());

        if (leftGate) {
            KhanhNguyen9872.sendCommand(player.playerName + " đã rời ải, xin mời thành viên tiếp theo");
        }
        return true;
    }

    static void tickEvent() throws Exception {
        if (!eventActive) {
            return;
        }

        // The timeout is checked first, so an expired event always ends through failEvent,
        // whatever else is flagged.
        if (remainingSeconds() <= 0) {
            failEvent();
            return;
        }

        int mapId = KhanhNguyen9872.getSlot();
        // Leaving both rooms by any route ends the event without moving the player.
        if (!isEventRoom(mapId)) {
            resetEvent();
            return;
        }

        // The first tick that finds the player in 112 starts stage 1 and sends them back to 113's
        // entry point.
        if (mapId == firstGateId && currentStage == 0) {
            setStage(1);
            KhanhNguyen9872.switchMap(secondGateId, 35, 360);
            KhanhNguyen9872.sendTradeLimit(remainingSeconds());
            return;
        }

        // Advances at most one stage per tick and stops at 6; at stage 6 the flag only warps the
        // player again.
        if (pendingAdvance) {
            pendingAdvance = false;
            if (currentStage < 6) {
                setStage(currentStage + 1);
            }
            KhanhNguyen9872.switchMap(secondGateId, 35, 360);
            KhanhNguyen9872.sendTradeLimit(remainingSeconds());
        }
    }

    static boolean isInEvent(int roomId) {
        if (eventActive && isEventRoom(roomId)) {
            return true;
        }
        return false;
    }

    /**
     * Decides how many monster records a patched event room lists, given the count in the map
     * data. For example, room 112 with 7 records keeps 7 at stage 3 and lists 1 at stage 6, while
     * room 113 lists 1 only while barrierHp is above 0.
     */
    static int resolveRoomValue(int roomId, int count) {
        if (!isInEvent(roomId)) {
            return count;
        }

        if (roomId == secondGateId) {
            return barrierHp > 0 ? 1 : 0;
        }

        // Stages 1-5 keep the room's monsters; stage 6 has a single boss
        if (currentStage >= 1 && currentStage <= 5) {
            return count;
        }

        if (currentStage == 6) {
            return 1;
        }

        // Stage 0 in room 112 lists no monsters.
        return 0;
    }

    static boolean isInBattleStage(int roomId) {
        if (isInEvent(roomId) && roomId == firstGateId && currentStage >= 1 && currentStage <= 5) {
            return true;
        }
        return false;
    }

    /**
     * Grows the array first, so an index not yet stored returns the stage default (500000 in
     * stages 1-5).
     */
    static int getStageHp(int index) {
        ensureStageCapacity(index + 1);
        return stageHp[index];
    }

    /**
     * Shifts a map monster id by the stage number, so id 40 becomes 43 in stage 3; patchEventData
     * uses this to change the monsters per stage.
     */
    static int getStageIndexAdjusted(int index) {
        return index + currentStage;
    }

    static int getDefaultHp() {
        return defaultHp;
    }

    static int getDefaultAttackId() {
        return defaultAttackId;
    }

    static int getDefaultDefenseId() {
        return 992;
    }

    static boolean isBarrierOpen(int roomId) {
        if (isInEvent(roomId) && roomId == secondGateId && barrierHp > 0) {
            return true;
        }
        return false;
    }

    static int getBarrierHp() {
        return barrierHp;
    }

    static int getGateRoomId() {
        return secondGateId;
    }

    static int getBossId() {
        return beastId;
    }

    static int getBossHp() {
        return beastHpFirst;
    }

    static int getBossDefense() {
        return beastDefense;
    }

    static boolean isFinalStage(int roomId) {
        if (isInEvent(roomId) && roomId == firstGateId && currentStage == 6) {
            return true;
        }
        return false;
    }

    /**
     * setStage(6) already seeds slot 0 with finalBossHp; ensureStageCapacity covers a null array.
     */
    static int getFirstStageHp() {
        ensureStageCapacity(1);
        return stageHp[0];
    }

    static int getEntryRoomId() {
        return firstGateId;
    }

    static int getFinalDefaultAttackId() {
        return finalDefaultAttackId;
    }

    static int getFinalBossHp() {
        return finalBossHp;
    }

    static int getFinalDefenseId() {
        return finalDefenseId;
    }

    /**
     * Stores a reported HP clamped at 0. In 113 only index 0 counts, and it sets barrierHp. In
     * 112, stages 1-5 accept any index and grow the array, while stage 6 takes only index 0. Other
     * rooms, stage 0 and an inactive event are ignored.
     */
    static void setStageHp(int roomId, int index, int hp) {
        if (!isInEvent(roomId)) {
            return;
        }

        if (roomId == secondGateId) {
            if (index == 0) {
                barrierHp = Math.max(0, hp);
            }
            return;
        }

        if (roomId != firstGateId) {
            return;
        }

        if (currentStage >= 1 && currentStage <= 5) {
            ensureStageCapacity(index + 1);
            // Needed for a negative index: ensureStageCapacity raises its size to at least 1, so
            // index -1 would reach the array.
            if (index >= 0 && index < stageHp.length) {
                stageHp[index] = Math.max(0, hp);
            }
        } else if (currentStage == 6 && index == 0) {
            ensureStageCapacity(1);
            stageHp[0] = Math.max(0, hp);
        }
    }

    /**
     * Both the barrier in 113 (reported with id 113) and the stage-6 boss (id 112 at index 0)
     * grant an item through announceEscape. The boss kill also closes the gate and cuts the time
     * left to 15 s, so tickEvent ends the event through failEvent and moves the player to the
     * saved room. In stages 1-5 the stage advances only once isSoldOut reports the room cleared.
     */
    static void onBattleResult(int roomId, int index, int monsterId) throws Exception {
        if (!isInEvent(roomId)) {
            return;
        }

        if (roomId == secondGateId && monsterId == secondGateId) {
            announceEscape("Mộc nhân");
            return;
        }

        if (roomId != firstGateId) {
            return;
        }

        if (currentStage == 6 && monsterId == firstGateId && index == 0) {
            announceEscape("Mục Ông Đỏ");
            gateClosed = true;
            // 15000 ms matches respawnSeconds and the 15 passed to sendTradeLimit.
            eventEndMillis = System.currentTimeMillis() + 15000L;
            KhanhNguyen9872.sendTradeLimit(15);
            KhanhNguyen9872.sendCommand("Xin chúc mừng nhóm của bạn đã vượt qua được thất thú ải.");
            return;
        }

        if (currentStage >= 1 && currentStage <= 5 && KhanhNguyen9872.isSoldOut()) {
            pendingAdvance = true;
        }
    }

    /**
     * Other rooms, null data and unparseable data come back as the same array, unchanged.
     */
    static byte[] patchEventData(byte[] data, int roomId) throws Exception {
        if (!isInEvent(roomId) || data == null) {
            return data;
        }

        int countOffset = findEventRecord(data);
        if (countOffset < 0) {
            return data;
        }

        // The count is an unsigned byte and each record is 23 bytes, so 4 records after a count at
        // offset 30 put the tail at 30 + 1 + 92 = 123.
        int oldCount = data[countOffset] & 255;
        int tailStart = countOffset + 1 + oldCount * 23;
        // Truncated data is returned untouched rather than partly rewritten.
        if (tailStart > data.length) {
            return data;
        }

        int newCount = resolveRoomValue(roomId, oldCount);
        // The capacity equals the output size: header, count byte, newCount records and the
        // original tail.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + (newCount - oldCount) * 23);
        DataOutputStream out = new DataOutputStream(buffer);
        out.write(data, 0, countOffset);
        out.writeByte(newCount);

        // The barrier is written only when resolveRoomValue counted it, which keeps the written
        // records equal to the count byte.
        if (roomId == secondGateId) {
            if (newCount == 1) {
                // Barrier record: id 113 at (221, 312) with the current barrierHp against a
                // 15000000 maximum; beastId goes into the byte writeMonsterRecord names
                // monsterLevel.
                writeMonsterRecord(out, secondGateId, 1, barrierHp, beastId, beastHpFirst, (short) 221, (short) 312, beastDefense, false);
            }
        } else if (currentStage >= 1 && currentStage <= 5) {
            // Each original record keeps its variant and position but gets the stage-shifted id,
            // the stored HP for its index, level byte 68 and a maximum HP of 500000.
            for (int index = 0; index < oldCount; index++) {
                int recordStart = countOffset + 1 + index * 23;
                // Offsets 5, 6, 16 and 18 match the layout that writeMonsterRecord writes.
                int monsterId = data[recordStart + 5] & 255;
                int variant = data[recordStart + 6] & 255;
                short posX = readShortAt(data, recordStart + 16);
                short posY = readShortAt(data, recordStart + 18);
                writeMonsterRecord(out, getStageIndexAdjusted(monsterId), variant, getStageHp(index), 68, 500000, posX, posY, 992, false);
            }
        } else if (currentStage == 6) {
            // A single boss at (565, 384) with a 20000000 maximum and its HP taken from slot 0.
            writeMonsterRecord(out, 112, 1, getFirstStageHp(), 68, 20000000, (short) 565, (short) 384, 992, false);
        }

        // All bytes after the old records are appended unchanged.
        out.write(data, tailStart, data.length - tailStart);
        out.flush();
        return buffer.toByteArray();
    }

    /**
     * Announces the drop only when addItem returns a non-negative result; otherwise nothing is
     * said.
     */
    private static void announceEscape(String source) throws Exception {
        if (Inventory.addItem(288, 1, true, (byte) 0, (byte) 0) >= 0) {
            KhanhNguyen9872.sendCommand(KhanhNguyen9872.currentPlayer().playerName + " nhận được Thất thú thú bảo rơi ra từ " + source);
        }
    }

    /**
     * Replacing stageHp resets every per-monster HP. Stages 1-5 start empty, so each index lazily
     * gets 500000; stage 6 starts with the boss at 20000000.
     */
    private static void setStage(int stage) {
        currentStage = stage;
        if (stage >= 1 && stage <= 5) {
            stageHp = new int[0];
        } else if (stage == 6) {
            stageHp = new int[]{finalBossHp};
        }
    }

    /**
     * Keeps existing values and fills new slots with the current stage's default; for example, a
     * 2-slot array at stage 4 grown to size 5 gets 500000 in slots 2-4.
     */
    private static void ensureStageCapacity(int size) {
        if (size < 1) {
            size = 1;
        }
        if (stageHp == null || stageHp.length < size) {
            // New slots start at the stage's default HP
            int[] expanded = new int[size];
            if (stageHp != null) {
                System.arraycopy(stageHp, 0, expanded, 0, stageHp.length);
            }
            int oldLength = stageHp == null ? 0 : stageHp.length;
            int fillHp = currentStage == 6 ? finalBossHp : defaultHp;
            for (int index = oldLength; index < expanded.length; index++) {
                expanded[index] = fillHp;
            }
            stageHp = expanded;
        }
    }

    private static void failEvent() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // A dead player is revived and gets stats resent around the warp, as in exitGroupRoom.
        boolean wasInGroup = player.dead;
        // Copied before resetEvent, which replaces the saved position with the defaults (room 22
        // at 228, 192).
        int room = savedRoom;
        short x = savedX;
        short y = savedY;
        resetEvent();
        if (wasInGroup) {
            KhanhNguyen9872.markOnline(player);
            KhanhNguyen9872.sendHeartbeat();
        }
        KhanhNguyen9872.switchMap(room, x, y);
        if (wasInGroup) {
            KhanhNguyen9872.sendStats(player);
        }
        KhanhNguyen9872.sendCommand("Thất thú ải đã khép lại.");
    }

    /**
     * Rounds up, so 1500 ms left reports 2 s; values above Integer.MAX_VALUE are clamped.
     */
    private static int remainingSeconds() {
        if (!eventActive || eventEndMillis <= 0L) {
            return 0;
        }
        long remainingMillis = eventEndMillis - System.currentTimeMillis();
        if (remainingMillis <= 0L) {
            return 0;
        }
        long seconds = (remainingMillis + 999L) / 1000L;
        return seconds > 2147483647L ? Integer.MAX_VALUE : (int) seconds;
    }

    private static boolean isEventRoom(int roomId) {
        if (roomId == firstGateId || roomId == secondGateId) {
            return true;
        }
        return false;
    }

    // Returns the offset of the monster count byte, or -1.
    private static int findEventRecord(byte[] data) {
        if (data.length < 12) {
            return -1;
        }
        // Reads a big-endian 16-bit length at bytes 4-5 and skips it plus 11 more bytes; bytes
        // 0x00 0x10 give offset 27.
        int offset = (data[4] & 255) << 8 | data[5] & 255;
        offset += 7;
        offset += 4;
        if (offset < 0 || offset >= data.length) {
            return -1;
        }

        // Skips a block of 8-byte entries counted by the byte at offset; with 2 entries at offset
        // 27, the monster count sits at 27 + 1 + 16 = 44.
        int skip = 1 + (data[offset] & 255) * 8;
        offset += skip;
        return offset >= 0 && offset < data.length ? offset : -1;
    }

    /**
     * Big-endian, the same order as DataOutputStream.writeShort.
     */
    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    // Writes one 23-byte monster record.
    private static void writeMonsterRecord(DataOutputStream out, int monsterId, int variant, int hp, int monsterLevel, int maxHp, short x, short y, int reserved, boolean flag) throws Exception {
        // Layout: bytes 0-4 zero, 5 id, 6 variant, 7-10 HP, 11 level byte, 12-15 maximum HP, 16-19
        // x and y, 20 state, 21 zero, 22 flag, for 23 bytes in total.
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(monsterId);
        // A variant outside 1-3 is written as 1.
        out.writeByte(variant >= 1 && variant <= 3 ? variant : 1);
        out.writeInt(Math.max(0, hp));
        out.writeByte(monsterLevel);
        out.writeInt(maxHp);
        out.writeShort(x);
        out.writeShort(y);
        // The state byte is 5 for a living monster and 0 for a dead one, based on the unclamped
        // hp.
        out.writeByte(hp > 0 ? 5 : 0);
        out.writeByte(0);
        out.writeBoolean(flag);
    }
}
