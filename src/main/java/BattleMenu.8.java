import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

final class BattleMenu {
    private static final class ChannelInfo {
        final int mapId;
        final int targetId;
        final int level;

        ChannelInfo(int mapId, int targetId, int level) {
            this.mapId = mapId;
            this.targetId = targetId;
            this.level = level;
        }
    }

    /**
     * Same level and cap checks as buyReputation, but only queues a confirmation prompt.
     */
    private static void confirmBuyReputation(int sessionId) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(sessionId, "Bạn cần đạt đến level 50");
            return;
        }
        // The cap is checked on slots 0 to 5 only; any value above 900 blocks the purchase.
        for (int slot = 0; slot < 6; slot++) {
            if (reputationOf(slot) > 900) {
                sendMessage(sessionId, "Đã vượt giới hạn điểm danh vọng có thể mua");
                return;
            }
        }
        queueAction(9, 280, sessionId, "Bạn có muốn dùng 80.000 lượng để nhận 100 điểm danh vọng mỗi loại?");
    }

    private static void buyReputation(int sessionId) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(sessionId, "Bạn cần đạt đến level 50");
            return;
        }
        for (int slot = 0; slot < 6; slot++) {
            if (reputationOf(slot) > 900) {
                sendMessage(sessionId, "Đã vượt giới hạn điểm danh vọng có thể mua");
                return;
            }
        }
        int index = 0;
        // 200 steps of 5 points give 1000 points, which is 100 for each of the 10 entries in
        // itemNames. The index moves only when its current slot reports maxed.
        for (int attempt = 0; attempt < 200; attempt++) {
            if (isReputationMaxed(reputationOf(index))) {
                for (int candidate = 0; candidate < itemNames.length; candidate++) {
                    index = candidate;
                    if (!isReputationMaxed(reputationOf(index))) {
                        break;
                    }
                }
            }
            setReputation(index, 5);
        }
        resetClientState();
        sendMessage(sessionId, " 100 điểm danh vọng ");
    }

    static boolean useExtraAttempts(int sessionId, int itemId) throws Exception {
        // Only item 705 is handled here. A true return means the item was dealt with, even when
        // the daily limit refused it.
        if (itemId != 705) {
            return false;
        }
        int[] state = getCcTable();
        // state[40] is the daily use count, refilled to 6 on a new day. Each use adds 5 to
        // state[4] and consumes one item.
        if (state[40] <= 0) {
            KhanhNguyen9872.sendMessage("Đã hết số lần dùng trong ngày hôm nay rồi.");
            return true;
        }
        state[4] += 5;
        state[40]--;
        Inventory.removeItem(sessionId, 1);
        resetClientState();
        KhanhNguyen9872.sendMessage("Bạn nhận được thêm 5 lần làm nhiệm vụ danh vọng.");
        return true;
    }

    private static void acceptDailyTask(int sessionId) throws Exception {
        int[] state = getCcTable();
        // Runs before the checks so a new day refills state[44] before it is tested.
        resetDailyTasksIfNewDay();
        if (state[1] != 0) {
            sendMessage(sessionId, "Nhiệm vụ lần trước ta giao, con vẫn chưa hoàn thành.");
            return;
        }
        if (KhanhNguyen9872.currentPlayer().level < 30) {
            sendMessage(sessionId, "Con hãy cố gắng luyện tập đạt cấp 30 rồi quay lại đây gặp ta.");
            return;
        }
        if (state[44] <= 0) {
            sendMessage(sessionId, "Hôm nay con đã làm hết nhiệm vụ ta giao. Hãy quay lại vào ngày hôm sau.");
            return;
        }
        ChannelInfo task = findDailyTaskOrder(KhanhNguyen9872.currentPlayer().level);
        if (task == null) {
            return;
        }
        state[1] = 1;
        state[2] = 0;
        // The kill requirement is 20 plus nextRandom(20). Example: a roll of 7 gives 27.
        state[43] = 20 + KhanhNguyen9872.nextRandom(20);
        state[41] = task.targetId;
        state[42] = task.mapId;
        // The allowance is spent only after a task row was found, so a null lookup costs nothing.
        state[44]--;
        resetClientState();
        saveTaskState(0);
        // Counts after the decrement. Example: the first accept of the day takes state[44] from 20
        // to 19 and reports 1.
        sendMessage(sessionId, new StringBuffer().append("Đây là lần nhận nhiệm vụ thứ ").append(20 - state[44]).append(" trong ngày hôm nay. Mỗi ngày được nhận tối đa 20 lần con nhé.").toString());
    }

    private static void abandonDailyTask(int sessionId) throws Exception {
        if (getCcTable()[1] == 0) {
            sendMessage(sessionId, "Hiện tại con không có nhiệm vụ để hủy.");
            return;
        }
        // The task is cleared before the cancel packet is sent, so any state saved after this has
        // no active task.
        clearDailyTask();
        resetClientState();
        sendTaskCancel(0);
        sendMessage(sessionId, "Ta đã hủy nhiệm vụ của con. Lần sau cố gắng hoàn thành tốt nhiệm vụ con nhé.");
    }

    private static void claimDailyReward(int sessionId) throws Exception {
        int[] state = getCcTable();
        if (state[1] == 0) {
            sendMessage(sessionId, "Hãy làm việc cho ta bằng cách làm nhiệm vụ, sau khi hoàn thành con sẽ nhận được phần thưởng từ ta.");
            return;
        }
        // The reward requires progress to have reached the requirement set at accept time.
        if (state[2] < state[43]) {
            sendMessage(sessionId, "Con hãy hoàn thành nhiệm vụ rồi quay lại đây.");
            return;
        }
        Inventory.addItem(251, 2, true, (byte) 0, (byte) 0);
        // state[50] counts completed daily tasks and is raised only here.
        state[50]++;
        addTaskScore(10);
        clearDailyTask();
        resetClientState();
        sendTaskCancel(0);
        QuestTracker.onDailyTaskComplete();
        sendMessage(sessionId, "Tốt lắm! Ta có phần thưởng dành cho con.");
    }

    private static void guideToTaskTarget(int sessionId) throws Exception {
        if (getCcTable()[1] == 0) {
            sendMessage(sessionId, "Hãy nhận nhiệm vụ mỗi ngày từ ta rồi mới sử dụng tính năng này.");
            return;
        }
        // state[42] holds the task row's map id.
        KhanhNguyen9872.switchMap(getCcTable()[42], 120, 0);
    }

    private static void acceptHuntTask(int sessionId) throws Exception {
        int[] state = getCcTable();
        resetDailyTasksIfNewDay();
        if (state[10] != 0) {
            sendMessage(sessionId, "Nhiệm vụ lần trước ta giao, con vẫn chưa hoàn thành.");
            return;
        }
        if (KhanhNguyen9872.currentPlayer().level < 30) {
            sendMessage(sessionId, "Con hãy cố gắng luyện tập đạt cấp 30 rồi quay lại đây gặp ta.");
            return;
        }
        if (state[48] <= 0) {
            sendMessage(sessionId, "Nhiệm vụ truy bắt tà thú của ngày hôm nay đã hết con hãy quay lại vào ngày mai.");
            return;
        }
        ChannelInfo task = findHuntTaskOrder(KhanhNguyen9872.currentPlayer().level);
        if (task == null) {
            return;
        }
        state[10] = 1;
        state[11] = 0;
        // A hunt always needs exactly one qualifying kill.
        state[47] = 1;
        state[45] = task.targetId;
        state[46] = task.mapId;
        state[48]--;
        resetClientState();
        saveTaskState(1);
        sendMessage(sessionId, "Con hay sớm hoàn thành nhiệm vụ để nhận thưởng từ ta.");
    }

    private static void abandonHuntTask(int sessionId) throws Exception {
        if (getCcTable()[10] == 0) {
            sendMessage(sessionId, "Hiện tại con không có nhiệm vụ để hủy.");
            return;
        }
        clearHuntTask();
        resetClientState();
        sendTaskCancel(1);
        sendMessage(sessionId, "Ta đã hủy nhiệm vụ của con. Lần sau cố gắng hoàn thành tốt nhiệm vụ con nhé.");
    }

    private static void claimHuntReward(int sessionId) throws Exception {
        int[] state = getCcTable();
        if (state[10] == 0) {
            sendMessage(sessionId, "Hãy làm việc cho ta bằng cách làm nhiệm vụ, sau khi hoàn thành con sẽ nhận được phần thưởng từ ta.");
            return;
        }
        if (state[11] < state[47]) {
            sendMessage(sessionId, "Con hãy hoàn thành nhiệm vụ rồi quay lại đây.");
            return;
        }
        Inventory.addItem(251, 5, true, (byte) 0, (byte) 0);
        addTaskScore(10);
        clearHuntTask();
        resetClientState();
        sendTaskCancel(1);
        QuestTracker.onHuntTaskComplete();
        sendMessage(sessionId, "Tốt lắm! Ta có phần thưởng dành cho con.");
    }

    static void onTaskProgress(int taskId, int level, int kind) throws Exception {
        int[] state = getCcTable();
        // Daily progress counts any kind of kill on the target, stops at the requirement, and
        // sends the new count.
        if (state[1] != 0 && state[2] < state[43] && taskId == state[41]) {
            state[2]++;
            sendTaskValue(0, state[2]);
        }
        // Hunt progress counts only kind-3 kills.
        if (state[10] != 0 && state[11] < state[47] && taskId == state[45] && kind == 3) {
            state[11]++;
            sendTaskValue(1, state[11]);
        }
        // Mode progress counts only when the kill's level is within 10 of the player's.
        if (Math.abs(KhanhNguyen9872.currentPlayer().level - level) <= 10) {
            if (kind == 1 && state[32] == 0) {
                setTaskMode(1);
            } else if (kind == 2 && state[32] == 1) {
                setTaskMode(1);
            }
        }
        KhanhNguyen9872.markDirty();
    }

    private static void addTaskScore(int amount) {
        int[] state = getCcTable();
        // No score accrues while state[0] is zero or negative.
        if (amount <= 0 || state[0] <= 0) {
            return;
        }
        state[104] = saturatingAdd(state[104], amount);
        state[103] = saturatingAdd(state[103], amount);
    }

    /**
     * Expects a positive amount. Example: value MAX_VALUE - 5 plus 10 returns MAX_VALUE instead of
     * wrapping negative.
     */
    private static int saturatingAdd(int value, int amount) {
        if (value >= Integer.MAX_VALUE - amount) {
            return Integer.MAX_VALUE;
        }
        return value + amount;
    }

    private static boolean resetDailyTasksIfNewDay() {
        // Day number is whole days since the epoch plus one, so a zeroed state[49] never equals a
        // real day and the first call always resets. Example: 86400000 ms gives day 2.
        int day = (int) (System.currentTimeMillis() / 86400000L) + 1;
        // A clock before the epoch would give zero or less, so the day is clamped to 1.
        if (day <= 0) {
            day = 1;
        }
        int[] state = getCcTable();
        if (state[49] == day) {
            return false;
        }
        state[49] = day;
        // Per-day allowances: 6 extra-attempt items, 20 daily task accepts and 2 hunt accepts.
        state[4] = 20;
        state[40] = 6;
        state[44] = 20;
        state[48] = 2;
        state[100] = 1;
        state[101] = 1;
        state[102] = 2;
        KhanhNguyen9872.markDirty();
        return true;
    }

    /**
     * On a new day the client is reset. Active tasks with a nonzero requirement are then resent so
     * the client shows them again.
     */
    static void refreshTasks() throws Exception {
        if (resetDailyTasksIfNewDay()) {
            resetClientState();
        }
        int[] state = getCcTable();
        if (state[1] != 0 && state[43] > 0) {
            saveTaskState(0);
        }
        if (state[10] != 0 && state[47] > 0) {
            saveTaskState(1);
        }
    }

    // Each task-order row is four unsigned bytes: map id, target id, level, task type (0 daily, 1 hunt).
    private static ChannelInfo findDailyTaskOrder(int level) throws Exception {
        // Picks the daily task in three passes over the file, reopening it each time because the
        // stream cannot rewind. Pass one finds the type-0 level nearest the player, pass two
        // counts type-0 rows within 5 levels of it, and pass three returns the pick-th such row,
        // so every counted row is equally likely. Example: at level 37 with rows at 35 and 40, 35
        // is nearest and rows from 30 to 40 qualify.
        DataInputStream stream = openTaskOrderData();
        int bestLevel = -1;
        int bestDiff = Integer.MAX_VALUE;
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                // Unused columns are still read so the stream stays on four-byte row boundaries.
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0) {
                    int diff = Math.abs(rowLevel - level);
                    // Strict less-than keeps the first row on a tie.
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestLevel = rowLevel;
                    }
                }
            }
        } finally {
            stream.close();
        }
        if (bestLevel < 0) {
            return null;
        }
        int matches = 0;
        stream = openTaskOrderData();
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0 && Math.abs(rowLevel - bestLevel) <= 5) {
                    matches++;
                }
            }
        } finally {
            stream.close();
        }
        // Guards against the second pass finding nothing, so nextRandom is never called with zero.
        if (matches <= 0) {
            return null;
        }
        int pick = KhanhNguyen9872.nextRandom(matches);
        stream = openTaskOrderData();
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                int mapId = stream.readUnsignedByte();
                int targetId = stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 0 && Math.abs(rowLevel - bestLevel) <= 5) {
                    if (pick-- == 0) {
                        return new ChannelInfo(mapId, targetId, rowLevel);
                    }
                }
            }
            return null;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the type-1 row with the nearest level, the first one on a tie, or null when the file
     * has no type-1 row.
     */
    private static ChannelInfo findHuntTaskOrder(int level) throws Exception {
        DataInputStream stream = openTaskOrderData();
        ChannelInfo task = null;
        int bestDiff = Integer.MAX_VALUE;
        try {
            int count = readTaskCount(stream);
            for (int row = 0; row < count; row++) {
                int mapId = stream.readUnsignedByte();
                int targetId = stream.readUnsignedByte();
                int rowLevel = stream.readUnsignedByte();
                if (stream.readUnsignedByte() == 1) {
                    int diff = Math.abs(rowLevel - level);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        task = new ChannelInfo(mapId, targetId, rowLevel);
                    }
                }
            }
            return task;
        } finally {
            stream.close();
        }
    }

    /**
     * The packet is: type byte, progress int, required int, title, note naming the map, then the
     * target id and map id as single bytes. Both come from unsigned bytes of the task file, so
     * they fit.
     */
    private static void saveTaskState(int type) throws Exception {
        int[] state = getCcTable();
        int progress = type == 0 ? state[2] : state[11];
        int required = type == 0 ? state[43] : state[47];
        // targetMap reads state[41]/state[45], which hold the row's target id; targetArea reads
        // the map id.
        int targetMap = type == 0 ? state[41] : state[45];
        int targetArea = type == 0 ? state[42] : state[46];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(progress);
        out.writeInt(required);
        out.writeUTF(type == 0 ? "Nhiệm vụ hàng ngày" : "Nhiệm vụ truy bắt tà thú");
        out.writeUTF(new StringBuffer().append("Ghi chú: đi đến ").append(KhanhNguyen9872.readMapName(targetArea)).append(" để làm nhiệm vụ.").toString());
        out.writeByte(targetMap);
        out.writeByte(targetArea);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 96, bytes.toByteArray());
    }

    /**
     * Sends a five-byte packet with the type byte and the new progress value.
     */
    private static void sendTaskValue(int type, int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(value);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 97, bytes.toByteArray());
    }

    private static void sendTaskCancel(int type) throws Exception {
        KhanhNguyen9872.enqueuePacket((byte) 98, new byte[] { (byte) type });
    }

    private static void clearDailyTask() {
        int[] state = getCcTable();
        state[1] = 0;
        state[2] = 0;
        state[43] = 0;
        state[41] = 0;
        state[42] = 0;
    }

    private static void clearHuntTask() {
        int[] state = getCcTable();
        state[10] = 0;
        state[11] = 0;
        state[47] = 0;
        state[45] = 0;
        state[46] = 0;
    }

    private static DataInputStream openTaskOrderData() throws Exception {
        // Falls back to a classpath lookup when the resource store has no copy. The class is
        // resolved once and cached in hostClass.
        InputStream stream = ResourceStore.open("/offline/task_order.bin");
        if (stream == null) {
            if (hostClass == null) {
                try {
                    hostClass = Class.forName("k1e");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            stream = hostClass.getResourceAsStream("/offline/task_order.bin");
        }
        if (stream == null) {
            throw new Exception("Missing task-order data");
        }
        return new DataInputStream(stream);
    }

    private static int readTaskCount(DataInputStream stream) throws Exception {
        // File header magic
        if (stream.readInt() != 1414484529) {
            throw new Exception("Bad task-order data");
        }
        int count = stream.readUnsignedShort();
        // Rows counted from 1 to 8192 are accepted. Any other count, or a wrong header, fails the
        // read instead of returning no task.
        if (count < 1 || count > 8192) {
            throw new Exception("Bad task-order count");
        }
        return count;
    }

    static void addModeFourProgress(int amount) throws Exception {
        // Mode progress applies only while state[32] is 4. The next two methods do the same for 5.
        if (amount > 0 && getCcTable()[32] == 4) {
            setTaskMode(amount);
        }
    }

    static void onModeFiveEvent(int value, int kind) throws Exception {
        if (kind == 8 && value >= 0 && getCcTable()[32] == 5) {
            setTaskMode(1);
        }
    }

    static void addModeFiveProgress(int amount) throws Exception {
        if (amount > 0 && getCcTable()[32] == 5) {
            setTaskMode(amount);
        }
    }

    // Picks a uniformly random card id among the rows that match the criteria, or -1 if none match.
    private static int pickRandomCard(KhanhNguyen9872.Criteria criteria) throws Exception {
        int matches = 0;
        DataInputStream stream = openCardOrderStream();
        try {
            int count = readCardCount(stream);
            for (int row = 0; row < count; row++) {
                // Arguments are evaluated left to right, which matches the row layout: an unsigned
                // short followed by two unsigned bytes.
                if (matchesCriteria(criteria, stream.readUnsignedShort(), stream.readUnsignedByte(), stream.readUnsignedByte())) {
                    matches++;
                }
            }
        } finally {
            stream.close();
        }
        if (matches == 0) {
            return -1;
        }
        int pick = KhanhNguyen9872.nextRandom(matches);
        stream = openCardOrderStream();
        try {
            int count = readCardCount(stream);
            for (int row = 0; row < count; row++) {
                int cardId = stream.readUnsignedShort();
                // Both byte arguments are read before matchesCriteria runs, so the row is fully
                // consumed even when it does not match; pick is decremented only for matching
                // rows.
                if (matchesCriteria(criteria, cardId, stream.readUnsignedByte(), stream.readUnsignedByte()) && pick-- == 0) {
                    return cardId;
                }
            }
            return -1;
        } finally {
            stream.close();
        }
    }

    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_GUILD = 14;
    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_SEVENTYFIVE = 75;
    static final int ACTION_SEVENTYSIX = 76;
    static final int ACTION_SEVENTYSEVEN = 77;
    static final int ACTION_SEVENTYEIGHT = 78;
    static final int ACTION_SEVENTYNINE = 79;
    static final int OP_ACCEPT_DAILY = 88;
    static final int OP_ABANDON_DAILY = 89;
    static final int ACTION_VILLAGE = 90;
    static final int OP_ACCEPT_HUNT = 91;
    static final int CODE_92 = 92;
    static final int CODE_93 = 93;
    static final int CODE_94 = 94;
    static final int CODE_95 = 95;
    static final int CODE_96 = 96;
    static final int CODE_97 = 97;
    static final int CODE_98 = 98;
    static final int CODE_99 = 99;
    static final int CODE_100 = 100;
    static final int CODE_101 = 101;
    static final int CODE_102 = 102;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    static final int OP_LIMIT_REACHED = 111;

    /**
     * The array length sets how many slots the reputation purchase may spread points over.
     */
    private static final String[] itemNames = new String[] {
            "Nón", "V\u0169 khí", "Áo", "Liên", "Găng tay",
            "Nhẫn", "Quần", "Ngọc bội", "Giày", "Phù"
    };

    static Class hostClass;
}
