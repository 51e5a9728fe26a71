import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Keeps all menu, task, festival and betting state in static fields, so there is one copy for the
 * current player. resetFestivalState clears it.
 */
final class BattleMenu {
    private static final BlobStore npcTalkWire = new BlobStore("npc_talk_wire");
    private static final BlobStore npcDialogueWire = new BlobStore("npc_dialogue_wire");
    /**
     * The mask keeps only the low 31 bits of the clock, so the seed always starts non-negative.
     */
    private static int randomSeed = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);
    private static final int GROUP_3000 = 3000;
    private static final int GROUP_4000 = 4000;
    private static final int GROUP_5000 = 5000;
    private static final int GROUP_6000 = 6000;
    private static final int GROUP_7000 = 7000;
    private static final int ACTION_1 = 1;
    private static final int PACKET_CODE_40 = 40;
    private static final int ERROR_CODE = 101;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int MODE_SHOP = 6;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_RANKING = 16;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_CHALLENGE = 33;
    static final int ACTION_THIRTY_FOUR = 34;
    static final int ACTION_BETTING = 35;
    static final int MODE_CLOSE = 40;
    static final int ACTION_SEVENTYNINE = 79;
    static final int ACTION_EIGHTY = 80;
    static final int ACTION_EIGHTYONE = 81;
    static final int ACTION_EIGHTYTWO = 82;
    static final int ACTION_EIGHTYTHREE = 83;
    static final int ACTION_EIGHTYFIVE = 85;
    static final int ACTION_EIGHTYSIX = 86;
    static final int OP_ACCEPT_DAILY = 88;
    static final int OP_ABANDON_DAILY = 89;
    static final int CODE_101 = 101;
    static final int CODE_102 = 102;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    static final int OP_LIMIT_REACHED = 111;
    static final int kindOneHundredTwelve = 112;
    private static final String[] itemNames = {"Nón", "Vũ khí", "Áo", "Liên", "Găng tay", "Nhẫn", "Quần", "Ngọc bội", "Giày", "Phù"};
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];
    private static boolean awaitingReply;
    private static int pendingType = -1;
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    private static int lastIndex = -1;
    private static String pendingName;
    private static int pendingItem = -1;
    private static boolean awaitingQuantityInput;
    private static int pendingItemId = -1;
    private static long lastTick = -1L;
    private static int countB;
    private static int lastSlot = -1;
    private static long lastPendingCheck;
    private static int lastCode = -1;
    private static short[] cardIds;
    /**
     * Holds two rooms of seven ints each. Room r starts at r * 7, and the betting code uses
     * offsets 1, 2 and 6.
     */
    private static final int[] gameState = new int[14];
    private static int currentRoom = -1;
    private static long lastDuelTick;
    private static long lastBetTick;
    private static long nextDueC;
    private static long nextDueD;
    private static boolean betActive;
    private static long lastTickTime2;
    private static long lastWinTime;
    
    /**
     * Looks in the offline pack first and falls back to the classpath resource. It throws rather
     * than returning null when neither has the file, and the caller must close the stream.
     */
    private static DataInputStream openTaskData() throws Exception {
        InputStream stream = OfflinePackReader.open("/offline/full/glory.bin");
        if (stream == null) {
            stream = BattleMenu.class.getResourceAsStream("/offline/full/glory.bin");
        }
        if (stream == null) {
            throw new Exception("Missing glory task data");
        } else {
            return new DataInputStream(stream);
        }
    }
    
    /**
     * After the four-byte magic comes an unsigned 16-bit count. Only 1 to 256 is accepted, so a
     * zero or oversized count stops loading with an exception.
     */
    private static int readTaskCountHeader(DataInputStream stream) throws Exception {
        // magic "GLR1"
        if (stream.readInt() != 1196184113) {
            throw new Exception("Bad glory task data");
        } else {
            int count = stream.readUnsignedShort();
            if (count >= 1 && count <= 256) {
                return count;
            } else {
                throw new Exception("Bad glory task count");
            }
        }
    }
    
    /**
     * Slot 1 checks the weapon against the low byte of the class. Slots 0, 2, 4, 6 and 8 need a
     * gender match, slots 3, 5, 7 and 9 have no restriction, and any other slot is refused.
     */
    private static boolean checkRequirement(KhanhNguyen9872.Character player, int itemId, int slotType, int gender) {
        if (slotType == 1) {
            return Inventory.canUseWeapon(itemId, player.classId & 255);
        } else if (slotType == 0 || slotType == 2 || slotType == 4 || slotType == 6 || slotType == 8) {
            return gender == (player.gender & 255);
        } else {
            if (slotType != 3 && slotType != 5 && slotType != 7 && slotType != 9) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Pass 0 looks only at locked slots and pass 1 only at unlocked ones, so together every slot
     * is checked. Counts are compared as unsigned 16-bit values.
     */
    private static boolean hasItemOwned(int itemId, int minCount) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        for(int pass = 0; pass < 2; ++pass) {
            boolean locked = pass == 0;
            for(int slot = 0; slot < player.itemIds.length; ++slot) {
                if ((player.itemIds[slot] & '\uffff') == itemId && player.itemLocked[slot] == locked && (player.itemCounts[slot] & '\uffff') >= minCount) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Progress moves only while a task is active, the amount is positive, the goal is above zero
     * and the required item sits in its own equip slot.
     */
    private static void advanceTaskProgress(int amount) throws Exception {
        int[] table = getCcTable();
        if (amount <= 0 || table[3] == 0) {
            return;
        }
        int goal = table[33];
        int requiredItem = table[34];
        int equipSlot = Inventory.equipSlotOf(requiredItem);
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (goal > 0 && equipSlot >= 0 && equipSlot < player.equippedIds.length && (player.equippedIds[equipSlot] & '\uffff') == requiredItem) {
            int before = table[16];
            int after = before + amount;
            // This clamps to the goal, and the after < before test also catches int overflow. With
            // before 8, goal 10 and amount 5, the stored value is 10.
            if (after > goal || after < before) {
                after = goal;
            }
            table[16] = after;
            KhanhNguyen9872.markDirty();
            KhanhNguyen9872.refreshState();
            // The completion message is sent only on the call that crosses the goal. Later calls
            // at the goal get the plain step text.
            if (before < goal && after >= goal) {
                KhanhNguyen9872.sendMessage("Hoàn thành nhiệm vụ. Hãy gặp Ameji để trả nhiệm vụ.");
            } else {
                KhanhNguyen9872.sendMessage(describeTaskStep());
            }
        }
    }
    
    /**
     * Clears the active flag, type, goal, required item and progress. The daily counters in
     * table[4] and table[40] are left as they are.
     */
    private static void resetTaskState(int[] table) {
        table[3] = 0;
        table[32] = 0;
        table[33] = 0;
        table[34] = 0;
        table[16] = 0;
    }
    
    private static String describeProgress() throws Exception {
        int[] table = getCcTable();
        String detail = table[3] == 0 ? "" : describeTaskDetail();
        return new StringBuffer(String.valueOf(detail)).append("- Có thể nhận thêm ").append(table[4]).append("  nhiệm vụ trong ngày.\n").append("- Sử dụng danh vọng phù để tăng số lần làm nhiệm vụ trong ngày.\n").append("- Có thể sử dụng thêm ").append(table[40]).append("  Danh vọng phù trong ngày.").toString();
    }

    private static String describeTaskDetail() throws Exception {
        int[] table = getCcTable();
        String text = new StringBuffer(String.valueOf(taskTypeName(table[32]))).append("\n").append("- Sử dụng ").append(Inventory.itemName(table[34])).append("\n").append(describeTaskStep()).append("\n").toString();
        // Progress equal to or above the goal counts as finished.
        if (table[16] >= table[33]) {
            text = new StringBuffer(String.valueOf(text)).append("- Hoàn thành nhiệm vụ. Hãy gặp Ameji để trả nhiệm vụ\n").toString();
        }
        return text;
    }
    
    private static String describeTaskStep() {
        int[] table = getCcTable();
        int progress = table[16];
        int goal = table[33];
        // Types 0 to 5 are known. Any other type gives an empty line.
        switch(table[32]) {
            case 0:
                return new StringBuffer("- Tiêu diệt ").append(progress).append("/").append(goal).append(" quái tinh anh không chênh lệch quá 10 cấp độ").toString();
            case 1:
                return new StringBuffer("- Tiêu diệt ").append(progress).append("/").append(goal).append(" quái thủ lĩnh không chênh lệch quá 10 cấp độ").toString();
            case 2:
                return new StringBuffer("- Chiến thắng ").append(progress).append("/").append(goal).append(" trận lôi đài với người không chênh lệch quá 10 cấp độ").toString();
            case 3:
                return new StringBuffer("- Cừu sát ").append(progress).append("/").append(goal).append(" người khác nhau không chênh lệch quá 10 cấp độ").toString();
            case 4:
                return new StringBuffer("- Kiếm ").append(progress).append("/").append(goal).append(" yên từ quái vật").toString();
            case 5:
                return new StringBuffer("- Nâng cấp ").append(progress).append("/").append(goal).append(" món lên cấp 8").toString();
            default:
                return "";
        }
    }
    
    private static String taskTypeName(int type) {
        switch(type) {
            case 0:
                return "Tiêu diệt tinh anh";
            case 1:
                return "Tiêu diệt thủ lĩnh";
            case 2:
                return "Chiến thắng lôi đài";
            case 3:
                return "Cừu sát người khác";
            case 4:
                return "Nông dân chăm chỉ";
            case 5:
                return "Nâng cấp vật phẩm";
            default:
                return "Nhiệm vụ danh vọng";
        }
    }
    
    // each int from index 35 on packs two 16-bit counters
    private static int readTaskSlot(int slot) {
        // Slots 0 to 9 map to ints 35 to 39, with an even slot in the low half and an odd slot in
        // the high half. For example, slot 3 is at index 36, bits 16 to 31. A slot out of range
        // reads as 0.
        if (slot >= 0 && slot < itemNames.length) {
            int index = 35 + slot / 2;
            // The unsigned shift plus the mask keeps the sign bit of the packed int out of the
            // result.
            return getCcTable()[index] >>> (slot & 1) * 16 & '\uffff';
        } else {
            return 0;
        }
    }
    
    private static void addTaskSlot(int slot, int amount) {
        if (slot >= 0 && slot < itemNames.length && amount > 0) {
            int total = readTaskSlot(slot) + amount;
            // Saturates at 65535: 65530 + 10 stores 65535.
            if (total > '\uffff' || total < amount) {
                total = '\uffff';
            }
            int index = 35 + slot / 2;
            int shift = (slot & 1) * 16;
            int mask = 65535 << shift;
            int[] table = getCcTable();
            // Only this slot's half is cleared and rewritten, so the partner slot sharing the int
            // keeps its value.
            table[index] = table[index] & ~mask | (total & '\uffff') << shift;
        }
    }
    
    private static boolean isAboveAverage(int value) {
        int sum = 0;
        for(int slot = 0; slot < itemNames.length; ++slot) {
            sum += readTaskSlot(slot);
        }
        // Integer division truncates. A total of 25 over 10 slots gives 2, so a value of 3 counts
        // as above average.
        sum /= itemNames.length;
        if (value > sum) {
            return true;
        }
        return false;
    }
    
    static int sumTaskSlots() {
        int sum = 0;
        for(int slot = 0; slot < itemNames.length; ++slot) {
            sum += readTaskSlot(slot);
        }
        return sum;
    }
    
    private static void claimLevelReward(int npcId, int requiredLevel) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // Each level milestone owns one bit of table[9]: level 10 maps to bit 0 and level 50 to
        // bit 4.
        int bit = requiredLevel / 10 - 1;
        if (player.level < requiredLevel) {
            sendCommand(npcId, new StringBuffer("Yêu cầu cấp ").append(requiredLevel).append(" để nhận thưởng").toString());
        } else if ((getCcTable()[9] & 1 << bit) != 0) {
            sendCommand(npcId, "Mỗi mốc chỉ được nhận một lần.");
        } else {
            // The claimed bit is set before the reward is sent, so a second request for the same
            // milestone is refused.
            getCcTable()[9] |= 1 << bit;
            resetClientState();
            KhanhNguyen9872.sendByteInt((byte) -71, 500);
        }
    }
    
    private static void claimDailyGift(int npcId) throws Exception {
        // This counts whole days since the epoch in UTC, so the gift becomes available again at
        // UTC midnight, not local midnight.
        int today = (int)(System.currentTimeMillis() / 86400000L);
        if (getCcTable()[7] == today) {
            sendCommand(npcId, "Bạn đã nhận phần thưởng rồi");
        } else {
            getCcTable()[7] = today;
            resetClientState();
            sendCommand(npcId, new StringBuffer("Chúc mừng, bạn đã được tặng").append(getCheckInRewardText()).toString());
        }
    }
    
    private static void claimFanGift(int npcId) throws Exception {
        // Bit 0 of table[8] is a one-time flag that is never cleared here.
        if ((getCcTable()[8] & 1) != 0) {
            sendCommand(npcId, "Bạn đã nhận quà Fan Cứng rồi!");
        } else {
            getCcTable()[8] |= 1;
            resetClientState();
            sendCommand(npcId, new StringBuffer("Chúc mừng, bạn đã được tặng").append(getWelcomeGiftText()).toString());
        }
    }
    
    private static void promptGiftCode(int npcId) throws Exception {
        KhanhNguyen9872.sendTextShort("Nhập giftcode", 12345);
    }
    
    static void startFestival() throws Exception {
        if (KhanhNguyen9872.currentPlayer().level < 20) {
            KhanhNguyen9872.sendMessage("Bạn phải trên level 20 mới có thể tham gia lật hình");
        } else {
            loadCardTable();
            lastCode = KhanhNguyen9872.getCurrentIndex();
            KhanhNguyen9872.enqueuePacket((byte)30, new byte[]{38});
        }
    }
    
    static void useFestivalTile(byte[] data, int offset) throws Exception {
        // A tap counts only while lastCode still matches the index recorded by startFestival, so
        // taps from an older session are ignored. The chosen cell must be in 0 to 8.
        if (data != null && offset >= 0 && offset < data.length && lastCode == KhanhNguyen9872.getCurrentIndex()) {
            byte chosen = data[offset];
            if (chosen >= 0 && chosen < 9) {
                KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
                if (Inventory.countItem(340) == 0) {
                    KhanhNguyen9872.sendMessage("Bạn không có phiếu may mắn!");
                } else if (!hasNegativeCard(player)) {
                    KhanhNguyen9872.sendMessage("Không đủ chỗ trống.");
                } else {
                    loadCardTable();
                    short[] board = new short[9];
                    int chosenIndex = -1;
                    // Each cell is drawn on its own, so cards may repeat. chosenIndex keeps the
                    // weighted pick for the chosen cell, and drawCard then decides the prize that
                    // replaces it.
                    for(int cell = 0; cell < board.length; ++cell) {
                        int pick = pickWeightedIndex();
                        board[cell] = cardIds[pick];
                        if (cell == chosen) {
                            chosenIndex = pick;
                        }
                    }
                    int prize = drawCard(player, chosenIndex);
                    // A negative prize ends the turn without using up item 340 or sending the
                    // board.
                    if (prize < 0) {
                        return;
                    }
                    board[chosen] = (short)prize;
                    int ticketSlot = -1;
                    // Item 340 is taken from the first slot holding at least one. The board goes
                    // out only when exactly one was consumed.
                    for(int slot = 0; slot < player.itemIds.length; ++slot) {
                        if ((player.itemIds[slot] & '\uffff') == 340 && (player.itemCounts[slot] & '\uffff') > 0) {
                            ticketSlot = slot;
                            break;
                        }
                    }
                    if (ticketSlot >= 0 && Inventory.consumeSlot(ticketSlot, 1) == 1) {
                        QuestManager.refresh();
                        sendCardList(board);
                    }
                }
            }
        }
    }
    
    static void resetFestivalState() {
        lastCode = -1;
        resetState();
        markStarted();
        lastDuelTick = 0L;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        revertPendingTarget();
        lastTickTime2 = 0L;
        lastWinTime = 0L;
        pendingType = -1;
        pendingAction = -1;
        pendingValue = -1;
        lastIndex = -1;
        pendingName = null;
        pendingItem = -1;
        awaitingQuantityInput = false;
        pendingItemId = -1;
        lastTick = -1L;
        countB = 0;
        lastSlot = -1;
        lastPendingCheck = 0L;
        activeGroup = -1;
        // Replaced with an empty array rather than null.
        groupSlots = new int[0];
        awaitingReply = false;
        EventTracker.resetEventState();
        BossDataTableA.reset();
        BossDataTableB.reset();
        BossDataTableC.reset();
        BossDataTableD.reset();
        BossDataTableH.reset();
        Achievements.reset();
        BossDataTableF.reset();
        ChristmasTreeData.initialize();
        LunarNewYearEvent.reset();
    }
    
    static void ensureBothTimers() {
        ensureTimer(0);
        ensureTimer(1);
    }
    
    private static void revertPendingTarget() {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] table = getCcTable();
        // Acts only when table[93] is positive. Entries 93 to 97 are then zeroed.
        if (table[93] <= 0) {
            return;
        }
        boolean inEventMap = player.mapId == 129;
        table[93] = 0;
        table[94] = 0;
        table[95] = 0;
        table[96] = 0;
        table[97] = 0;
        if (inEventMap) {
            int target = player.savedPrimary;
            // A saved map that is negative or equals 110, 129, 160 or 161 is not restored. The
            // default map and default coordinates are used instead.
            if (target < 0 || target == 110 || target == 129 || target == 160 || target == 161) {
                target = player.defaultPrimary;
                player.savedSecondary = player.defaultSecondary;
                player.savedTertiary = player.defaultTertiary;
            }
            player.mapId = target;
            player.mapX = player.savedSecondary;
            player.mapY = player.savedTertiary;
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }
    
    private static void openEventMenu(int npcId, int room) throws Exception {
        currentRoom = room;
        if (room == 1) {
            openMenu(npcId, new String[]{"Thông tin", "Tham gia", "Luật chơi"}, new int[]{286, 287, 288});
        } else {
            openMenu(npcId, new String[]{"Thông tin", "Tham gia", "Luật chơi"}, new int[]{289, 290, 291});
        }
    }
    
    private static void openRoomStatus(int room) throws Exception {
        ensureTimer(room);
        currentRoom = room;
        // Room 1 and every other room send different fixed codes.
        KhanhNguyen9872.sendTextShort(getRoomName(room), room == 1 ? 2402 : 2003);
    }
    
    private static void submitBet(int room, String text) throws Exception {
        if (text == null || text.length() == 0) {
            return;
        }
        startRound(room);
        placeWager(room, text);
        startRound(room);
    }
    
    private static void placeWager(int room, String text) throws Exception {
        if (!isValidRoom(room)) {
            return;
        }
        // At most eight digits, so the largest input, 99,999,999, always fits in an int.
        if (text != null && text.length() != 0 && text.length() <= 8 && isDigits(text)) {
            int amount;
            try {
                amount = Integer.parseInt(text);
            } catch (Exception e) {
                KhanhNguyen9872.sendCommand("Số xu không hợp lệ!");
                return;
            }
            ensureTimer(room);
            int base = room * 7;
            // The room refuses new wagers once gameState[base + 1] is below 10.
            if (gameState[base + 1] < 10) {
                KhanhNguyen9872.sendCommand("Đã hết thời gian tham gia vui lòng quay lại vào vòng sau");
                return;
            }
            // This player counts toward the cap of 35 only after a first wager is already placed.
            int players = getPlayerCount(room) + (gameState[base + 2] > 0 ? 1 : 0);
            if (players >= 35) {
                KhanhNguyen9872.sendCommand("Số người tham gia tối đa là 35");
                return;
            }
            int minBet = getMinBet(room);
            int maxBet = getMaxBet(room);
            int placed = gameState[base + 2];
            if (placed > 0) {
                // Long arithmetic keeps the sum from overflowing. With a minimum of 1000 and a
                // maximum of 50000, a player who has placed 45000 is told they may add at most
                // 5000. At 49500 placed, the 500 left is below the minimum, so nothing more can be
                // added.
                if ((long)placed + (long)amount > (long)maxBet) {
                    if ((long)maxBet - placed < (long)minBet) {
                        KhanhNguyen9872.sendCommand("Bạn không thể đặt thêm xu");
                    } else {
                        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn chỉ có thể đặt thêm tối đa ").append(formatWithCommas((long)(maxBet - placed))).append(" xu").toString());
                    }
                    return;
                }
                // A top-up must also reach the minimum. gameState[base + 6] always holds the most
                // recent single amount, not the running total.
                if (amount < minBet) {
                    showBetRange(minBet, maxBet);
                    return;
                }
                gameState[base + 2] = placed + amount;
                gameState[base + 6] = amount;
                KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã đặt thêm ").append(formatWithCommas((long)amount)).append(" xu thành công!").toString());
            } else {
                if (amount < minBet || amount > maxBet) {
                    showBetRange(minBet, maxBet);
                    return;
                }
                gameState[base + 2] = amount;
                gameState[base + 6] = amount;
                KhanhNguyen9872.sendCommand(new StringBuffer("Bạn đã tham gia ").append(formatWithCommas((long)amount)).append(" xu thành công").toString());
            }
        } else {
            KhanhNguyen9872.sendCommand("Số xu không hợp lệ!");
        }
    }
    
    private static void showBetRange(int minBet, int maxBet) throws Exception {
        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn chỉ có thể đặt từ ").append(formatWithCommas((long)minBet)).append(" đến ").append(formatWithCommas((long)maxBet)).append(" xu!").toString());
    }
}
