import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

final class BattleMenu {

    private static int randomSeed = (int) (System.currentTimeMillis() & 0x7fffffff);

    private static final int GROUP_1000 = 1000;
    private static final int GROUP_2000 = 2000;
    private static final int GROUP_3000 = 3000;
    private static final int GROUP_4000 = 4000;
    private static final int GROUP_5000 = 5000;
    private static final int GROUP_6000 = 6000;
    private static final int GROUP_7000 = 7000;
    private static final int ACTION_1 = 1;
    private static final int ACTION_2 = 2;
    private static final int ACTION_3 = 3;
    private static final int ACTION_4 = 4;
    private static final int ACTION_5 = 5;
    private static final int ACTION_6 = 6;
    private static final int ACTION_7 = 7;
    private static final int ACTION_8 = 8;
    private static final int ACTION_9 = 9;
    private static final int ACTION_10 = 10;
    private static final int PACKET_CODE_40 = 40;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_CHALLENGE = 33;
    static final int SCREEN_DUEL_ARENA = 36;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int ACTION_EIGHTYFOUR = 84;
    static final int ACTION_EIGHTYFIVE = 85;
    static final int ACTION_EIGHTYSIX = 86;
    static final int ACTION_EIGHTYSEVEN = 87;
    static final int OP_ACCEPT_DAILY = 88;
    static final int OP_ABANDON_DAILY = 89;
    static final int ACTION_VILLAGE = 90;
    static final int OP_ACCEPT_HUNT = 91;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;

    // Card table loaded from select_card.bin, per row: id, weight (all weights
    // below 1,000,000 together), item count, expiry days (0..20, 0 = no expiry)
    private static short[] cardIds;
    private static int[] cardWeights;
    private static int[] cardPrizes;
    private static byte[] byteBuffer;
    private static int bufferLength;

    private static final int[] gameState = new int[14];  // 7 slots per room; slots 0-5: round, seconds left, own stake, last prize, last winner's stake, winner name color
    private static final String[] emptyPair = {"", ""};
    // Wall-clock time up to which the round timers have been counted down.
    private static long lastTickTime;
    private static int currentRoom = -1;
    static Class hostClass;

    private static void startRound(int group) throws Exception {
        if (!isValidRoom(group)) return;
        ensureTimer(group);
        currentRoom = group;
        int base = group * 7;
        int pool = gameState[base + 2];
        int totalPool = getTotalPot(group);
        // Share in hundredths of a percent, with the divisor forced to 1 for an empty pot; e.g.
        // 120,500 of 1,000,000 gives 1205, shown as 12 and "05".
        int percent = (int) (pool * 10000L / (totalPool == 0 ? 1 : totalPool));
        int whole = percent / 100, frac = percent % 100;
        String fracStr = frac == 0 ? "0" : frac < 10 ? "0" + frac : String.valueOf(frac);
        String winner = "Chưa có thông tin!";
        if (emptyPair[group].length() > 0) {
            int numberPick = gameState[base + 5];
            if (numberPick <= 0 || numberPick >= 9) numberPick = 0;
            winner = "Người vừa chiến thắng:\nc" + numberPick + emptyPair[group] + "\nSố xu thắng: " + formatWithCommas((long) gameState[base + 3]) + "Xu \nSố xu tham gia: " + formatWithCommas((long) gameState[base + 4]) + "Xu";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(192);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("typemoi");
        out.writeUTF(getRoomName(group));
        out.writeShort(gameState[base + 1]);
        out.writeUTF(formatWithCommas((long) totalPool) + "Xu");
        out.writeShort(whole);
        out.writeUTF(fracStr);
        // The own stake counts as an extra participant only once something has been staked.
        out.writeShort(getPlayerCount(group) + (pool > 0 ? 1 : 0));
        out.writeUTF(winner);
        out.writeByte(group);
        out.writeUTF(formatWithCommas((long) pool));
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 53, bytes.toByteArray());
    }

    private static void sendRoundInfo(int group) throws Exception {
        ensureTimer(group);
        String text = "- Giá trị nhập xu thấp nhất của mỗi người là " + formatWithCommas((long) getMinBet(group)) + "\n- Giá trị nhập xu cao nhất của mỗi người là " + formatWithCommas((long) getMaxBet(group)) + "\n- Mỗi 2 phút bắt đầu vòng quay một lần." + "\n- Khi có người bắt đầu nhập xu thì mới bắt đầu đêm ngược thời gian." + "\n- Còn 10 giây cuối sẽ bắt đầu khoá không cho gửi xu." + "\n- Người chiến thắng sẽ nhận tổng tất cả số tiền tất cả người chơi khác đặt cược sau khi trừ thuế." + "\n- Người chơi nhiều hơn 10 người thuế sẽ là 10.";
        KhanhNguyen9872.sendNamedPair(getRoomName(group), text);
    }

    private static void tickTimers() throws Exception {
        // Slots 1 and 8 are the seconds-left counters of rooms 0 and 1; with neither running there
        // is nothing to count down.
        if (gameState[1] <= 0 && gameState[8] <= 0) return;
        long now = System.currentTimeMillis();
        // The first tick only records the baseline, so time before it is never charged against a
        // timer.
        if (lastTickTime == 0L) {
            lastTickTime = now;
            return;
        }
        int elapsed = (int) ((now - lastTickTime) / 1000L);
        if (elapsed <= 0) return;
        // Only whole seconds are consumed, so leftover milliseconds carry into the next tick; e.g.
        // 2,700 ms elapsed moves the baseline by 2,000 and keeps 700.
        lastTickTime += elapsed * 1000L;
        for (int g = 0; g < 2; g++) {
            int base = g * 7;
            int timer = gameState[base + 1];
            // A room's clock runs only while it has at least two participants, the own stake
            // counting as one; otherwise it stays frozen.
            if (timer > 0 && getPlayerCount(g) + (gameState[base + 2] > 0 ? 1 : 0) >= 2) {
                if (elapsed < timer) gameState[base + 1] = timer - elapsed;
                else finishRound(g);
            }
        }
    }

    private static void finishRound(int group) throws Exception {
        int base = group * 7;
        int totalPool = getTotalPot(group);
        int playerCount = getPlayerCount(group) + (gameState[base + 2] > 0 ? 1 : 0);
        if (playerCount < 2 || totalPool <= 0) return;

        // pick lies in 1..totalPool and is matched against running stake sums, so each participant
        // owns a slice of the range as wide as its stake.
        int pick = KhanhNguyen9872.nextRandom(totalPool) + 1;
        int sum = 0, winnerIndex = 0, winnerBet = 0;
        for (int i = 0; i < getPlayerCount(group); i++) {
            int bet = rollBetAmount(group, i);
            sum += bet;
            if (winnerIndex == 0 && pick <= sum) {
                winnerIndex = pickWinnerSlot(group, i);
                winnerBet = bet;
            }
        }
        boolean adminWon = false;
        int pendingNeigong = gameState[base + 2];
        // If pick passes every bot stake it falls in the own stake, which fills the rest of the
        // pot.
        if (winnerIndex == 0 && pendingNeigong > 0) {
            adminWon = true;
            winnerBet = pendingNeigong;
        }
        // Tax: 5% above 10 players, otherwise 1% per other player.
        int rewardPool = totalPool;
        int winnings;
        // Example with 5 participants: a pot of 1,000,000 loses 4%, leaving 960,000; above 10
        // participants it loses 1/20, leaving 950,000.
        if (playerCount > 10) winnings = rewardPool - rewardPool / 20;
        else winnings = rewardPool - (rewardPool * (playerCount - 1) / 100);
        String name = adminWon ? KhanhNguyen9872.currentPlayer().playerName : BossSaveStore.getName(winnerIndex);
        if (name == null || name.length() == 0) name = "Admin";
        emptyPair[group] = name;
        gameState[base + 3] = winnings;
        gameState[base + 4] = winnerBet;

        if (adminWon) {
            int unitsPerMillion = gameState[base + 6] / 1000000;
            int flags = getFlags();
            // The saturating add keeps the score within the low 30 bits, so it cannot spill into
            // the 0x40000000 marker bit that getFlags masks off.
            int score = flags > (1073741823 - unitsPerMillion) ? 1073741823 : flags + unitsPerMillion;
            getCcTable()[14] = 0x40000000 | score;
            resetClientState();
        } else {
            BossSaveStore.addScore(winnerIndex, winnerBet / 1000000);
        }

        KhanhNguyen9872.sendLabeledPair("Admin", "Chúc mừng " + emptyPair[group].toUpperCase() + " đã chiến thắng " + formatWithCommas((long) winnings) + " xu trong trò chơi Vòng xoay may mắn với " + formatWithCommas((long) winnerBet) + " xu");

        // Bumping the round number also changes the bot count, bot stakes and winner slots, which
        // are all derived from it.
        gameState[base + 0]++;
        gameState[base + 1] = 120;  // ROUND_DURATION_SEC
        gameState[base + 2] = 0;
        // startRound shows any value outside 1..8 as color 0.
        gameState[base + 5] = KhanhNguyen9872.nextRandom(10);
    }

    private static void ensureTimer(int group) {
        int base = group * 7;
        if (gameState[base + 1] <= 0) {
            gameState[base + 1] = 120;  // ROUND_DURATION_SEC
            // The tick baseline starts when the first timer is armed, so tickTimers counts from
            // this moment.
            if (lastTickTime == 0L) lastTickTime = System.currentTimeMillis();
        }
    }

    private static void resetState() {
        for (int i = 0; i < gameState.length; i++) gameState[i] = 0;
        for (int i = 0; i < emptyPair.length; i++) emptyPair[i] = "";
        lastTickTime = 0L;
        currentRoom = -1;
    }

    private static void markStarted() {
        int[] customCc = getCcTable();
        // Only the first call sets the marker bit with a zero score; later calls keep the stored
        // score.
        if ((customCc[14] & 0x40000000) != 0) return;
        customCc[14] = 1073741824;
        resetClientState();
    }

    private static int getFlags() { return getCcTable()[14] & 0x3fffffff; }

    private static boolean isValidRoom(int group) {
        return group == 0 || group == 1;
    }

    private static String getRoomName(int group) {
        return group == 1 ? "Vòng xoay vip" : "Vòng xoay thường";
    }

    private static int getMinBet(int group) {
        return group == 1 ? 1000000 : 10000;
    }

    private static int getMaxBet(int group) {
        return group == 1 ? 50000000 : 1000000;
    }

    // Number of simulated bot players in the room: 4 to 7, changing each round.
    private static int getPlayerCount(int group) {
        if (!BossSaveStore.isEnabled()) return 0;
        // Room 0 cycles 4, 5, 6, 7 as the round number grows; room 1 runs one step ahead.
        return 4 + ((gameState[group * 7 + 0] + group) & 3);
    }

    private static int pickWinnerSlot(int group, int index) {
        int members = BossSaveStore.count();
        if (members <= 0) return 0;
        return BossSaveStore.idAt((gameState[group * 7 + 0] * 5 + group * 11 + index * 3) % members);
    }

    // Deterministic bot stake between the room's limits, in steps of 10000.
    private static int rollBetAmount(int group, int index) {
        int minBet = getMinBet(group) / 10000;
        int maxBet = getMaxBet(group) / 10000;
        int mix = (gameState[group * 7 + 0] + 1) * 1103 + (group + 3) * 7919 + (index + 5) * 3571;
        // Folding as -(mix + 1) keeps Integer.MIN_VALUE from staying negative, which negation
        // alone would not.
        if (mix < 0) mix = -(mix + 1);
        // Example for room 0, round 0, index 0: mix = 1103 + 23757 + 17855 = 42715, the range is
        // 100 steps, so bet = 1 + 15 = 16, i.e. 160,000.
        int bet = minBet + (mix % (maxBet - minBet + 1));
        return bet * 10000;
    }

    private static int getTotalPot(int group) {
        int pot = gameState[group * 7 + 2];
        for (int i = 0; i < getPlayerCount(group); i++) pot += rollBetAmount(group, i);
        return pot;
    }

    private static boolean hasNegativeCard(KhanhNguyen9872.Character ch) {
        int[] k = ch.cards;
        for (int i = 0; i < k.length; i++) if (k[i] < 0) return true;
        return false;
    }

    private static int drawCard(KhanhNguyen9872.Character ch, int index) throws Exception {
        if (index < 0 || index >= cardIds.length) return -1;
        int id = cardIds[index] & 0xffff;
        int count = cardPrizes[index];
        // Id 12 is paid as a message only; no inventory item is added for it.
        if (id == 12) {
            KhanhNguyen9872.sendCommand("Bạn nhận được " + count + " Yên");
            return id;
        }
        // 1 in 2000: a random equipment piece for the player's level band instead.
        if (KhanhNguyen9872.nextRandom(2000) == 0) {
            // The level is rounded down to tens and clamped to 10..80, so level 57 draws from band
            // 50.
            int level = (ch.level / 10) * 10;
            if (level < 10) level = 10;
            if (level > 80) level = 80;
            Inventory.Equipment equipment = Inventory.randomEquipment(level);
            if (equipment != null) {
                if (Inventory.addItem(equipment.id, 1, equipment.locked, (byte) 0, equipment.upgrade, equipment.expiresAt, equipment.options, equipment.extra) < 0) return -1;
                return equipment.id;
            }
        }
        // Expiry 0 means no expiry (-1); otherwise days become a millisecond deadline, e.g. 3 days
        // is now + 259,200,000.
        int expiresIn = byteBuffer[index] & 0xff;
        return Inventory.addItem(id, count, false, (byte) 0, (byte) 0, expiresIn == 0 ? -1L : System.currentTimeMillis() + expiresIn * 86400000L, null, null) < 0 ? -1 : id;
    }

    private static int pickWeightedIndex() {
        // value runs 1..total weight; with weights 3 and 5, values 1 to 3 pick row 0 and 4 to 8
        // pick row 1. The last-row fallback is reached only if the weights no longer sum to
        // bufferLength.
        int value = KhanhNguyen9872.nextRandom(bufferLength) + 1, sum = 0;
        for (int i = 0; i < cardWeights.length; i++) {
            sum += cardWeights[i];
            if (value <= sum) return i;
        }
        return cardWeights.length - 1;
    }

    private static void sendCardList(short[] ids) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 + ids.length * 2);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-72);
        for (int i = 0; i < ids.length; i++) out.writeShort(ids[i] & 0xffff);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) -28, bytes.toByteArray());
    }

    private static void loadCardTable() throws Exception {
        // The table is parsed once. The fields are set only after every row validates, so a
        // rejected file leaves them null and the next call retries.
        if (cardIds != null) return;
        InputStream in = OfflinePackReader.open("/offline/full/select_card.bin");
        if (in == null) {
            Class host = hostClass;
            if (host == null) try {
                host = Class.forName("k1e");
                hostClass = host;
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            in = host.getResourceAsStream("/offline/full/select_card.bin");
        }
        if (in == null) throw new Exception("missing SelectCard resource");
        DataInputStream data = new DataInputStream(in);
        try {
            // The header is a fixed magic int followed by format version 1; anything else is
            // rejected before rows are read.
            if (data.readInt() != 1314079537 || data.readUnsignedByte() != 1) {
                throw new Exception("bad SelectCard resource");
            }
            int loaded = data.readUnsignedByte();
            if (loaded < 1 || loaded > 128) throw new Exception("bad SelectCard row count");
            short[] ids = new short[loaded];
            int[] weights = new int[loaded], counts = new int[loaded];
            byte[] expiryDays = new byte[loaded];
            int cumulative = 0;

            // Each row is u16 id, u16 weight, int count and one byte of expiry days, 10 bytes in
            // all.
            for (int i = 0; i < loaded; i++) {
                ids[i] = (short) data.readUnsignedShort();
                weights[i] = data.readUnsignedShort();
                counts[i] = data.readInt();
                expiryDays[i] = data.readByte();

                if (weights[i] <= 0 || counts[i] <= 0 || (expiryDays[i] & 0xff) > 20
                        || cumulative > 1_000_000 - weights[i]) {
                    throw new Exception("bad SelectCard row");
                }
                cumulative += weights[i];
            }
            cardIds = ids;
            cardWeights = weights;
            cardPrizes = counts;
            byteBuffer = expiryDays;
            bufferLength = cumulative;
        } finally {
            data.close();
        }
    }

    private static void showEventMenu(int index) throws Exception {
        openMenu(index, new String[]{"Làm vật phẩm sự kiện", "Nhận thưởng", "Hướng dẫn"}, new int[]{140, 141, 1});

    }

    private static void addPoints(int index) throws Exception {
        getCcTable()[6]++;
        resetClientState();
        Inventory.giveItem(458, 1, true, (byte) 0, (byte) 0);
    }

    private static void spendPoints(int index) throws Exception {
        // At least 10 points are needed; below that nothing is spent or given.
        if (getCcTable()[6] < 10) return;
        getCcTable()[6] -= 10;
        resetClientState();
        Inventory.giveItem(228, 1, true, (byte) 0, (byte) 0);
    }

    private static void showRankingMenu(int index, boolean uiTt) throws Exception {
        openMenu(index, new String[]{"Bảng Xếp Hạng", "Phần Thưởng"}, uiTt ? new int[]{212, 213} : new int[]{214, 215});
    }

    private static void showRankingList(boolean reward) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!reward) {
            String[] names = new String[10];
            int[] values = new int[10];
            int count = 0;
            // Player ids run from 1 to getSize() inclusive.
            for (int id = 1; id <= KhanhNguyen9872.getSize(); id++) {
                int exp = BossSaveStore.getPlayerScore(id);
                if (exp > 0) count = insertTopEntry(names, values, count, KhanhNguyen9872.getName(id), exp);
            }
            for (int i = 0; i < BossSaveStore.count(); i++) {
                int botId = BossSaveStore.idAt(i);
                int level = BossSaveStore.getScore(botId);
                if (level > 0) count = insertTopEntry(names, values, count, BossSaveStore.getName(botId), level);
            }
            String[] finalNames = new String[count];
            int[] totals = new int[count];
            String[] finalexps = new String[count];
            for (int i = 0; i < count; i++) {
                finalNames[i] = names[i];
                totals[i] = i + 1;
                finalexps[i] = "có " + formatWithCommas((long) values[i]) + " điểm";
            }
            ServerMessageHandler.sendRankedList(finalNames, totals, finalexps);
        } else {
            String[] names = new String[10];
            int[] values = new int[10];
            int count = 0;
            int flags = getFlags();
            if (flags > 0) count = insertTopEntry(names, values, count, player.playerName, flags);
            for (int i = 0; i < BossSaveStore.count(); i++) {
                int botId = BossSaveStore.idAt(i);
                int local = BossSaveStore.getEventScore(botId);
                if (local > 0) count = insertTopEntry(names, values, count, BossSaveStore.getName(botId), local);
            }
            String[] finalNames = new String[count];
            int[] totals = new int[count];
            String[] finalexps = new String[count];
            for (int i = 0; i < count; i++) {
                finalNames[i] = names[i];
                totals[i] = i + 1;
                finalexps[i] = "có " + formatWithCommas((long) values[i]) + " điểm";
            }
            ServerMessageHandler.sendRankedList(finalNames, totals, finalexps);
        }
    }

    private static int insertTopEntry(String[] names, int[] values, int count, String name, int value) {
        // Keeps at most values.length entries sorted by descending value; once full, a value not
        // above the current last is dropped, so a tie never displaces an earlier entry.
        if (count >= values.length && value <= values[values.length - 1]) return count;
        // When full, insertion starts at the last slot, so the smallest entry is overwritten as
        // the others shift down.
        int pos = count < values.length ? count : values.length - 1;
        while (pos > 0 && values[pos - 1] < value) {
            if (pos < values.length) {
                values[pos] = values[pos - 1];
                names[pos] = names[pos - 1];
            }
            pos--;
        }
        if (pos < values.length) {
            values[pos] = value;
            names[pos] = name;
        }
        // count grows until the arrays are full and then stays at values.length.
        return count < values.length ? count + 1 : count;
    }

    private static boolean isAdminRoom() {
        int ctype = KhanhNguyen9872.currentPlayer().mapId;
        return ctype == 98 || ctype == 104;
    }

    private static void showGuideMenu(int index) throws Exception {
        openMenu(index, new String[]{"Bạch giả", "Hắc giả", "Tổng kết", "Hướng dẫn", "Top"}, new int[]{220, 221, 222, 223, 224});
    }

    private static void sendMiniGameAction(int index, int arg) throws Exception {
        BattleManager.sendAction(arg, index);

    }

    private static void openMiniGame() throws Exception {
        BattleManager.open();

    }

    private static void showCaption(String title, String text) throws Exception {
        BattleManager.showCaption(title, text);

    }

    private static void closeMiniGame(int index) throws Exception {
        BattleManager.close();

    }

    private static void requireLevelCheck(int index) throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 50) {
            sendMessage(index, "Yêu cầu trình độ cấp 50 trở lên mới có thể tham gia");
            return;
        }
        BeastGateEvent.enter();

    }

    private static void showJoinMenu(int index) throws Exception {
        if (BattleManager.isActive() && BattleManager.hasJoined(KhanhNguyen9872.currentPlayerId())) openMenu(index, new String[]{"Rời chiến trường","Hướng dẫn"} , new int[]{285,238});
        else openMenu(index, new String[]{"Tham gia","Hướng dẫn"} , new int[]{237,238});
    }

    private static void leaveMiniGame(int index) throws Exception {
        BattleManager.leave();

    }

    
}
