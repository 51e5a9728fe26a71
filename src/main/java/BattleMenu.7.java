import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * NPC menu and dialog handling. The current menu's id and its per-entry action ids are kept in
 * static fields, so only one menu is open at a time and each new menu replaces the previous one.
 */
final class BattleMenu {
    private static final int PACKET_CODE_40 = 40;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_SHOP = 13;
    static final int ACTION_RANKING = 16;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_FORTYFIVE = 45;
    static final int ACTION_FORTYSIX = 46;
    static final int ACTION_FORTYSEVEN = 47;
    static final int ACTION_FORTYEIGHT = 48;
    static final int ACTION_FORTYNINE = 49;
    static final int ACTION_FIFTY = 50;
    static final int ACTION_QUEST = 74;
    static final int ACTION_SEVENTYFIVE = 75;
    static final int ACTION_SEVENTYSIX = 76;
    static final int ACTION_SEVENTYSEVEN = 77;
    static final int ACTION_SEVENTYEIGHT = 78;
    static final int ACTION_SEVENTYNINE = 79;
    static final int ACTION_EIGHTY = 80;
    static final int ACTION_EIGHTYONE = 81;
    static final int ACTION_EIGHTYTWO = 82;
    static final int ACTION_EIGHTYTHREE = 83;
    static final int ACTION_EIGHTYFOUR = 84;
    static final int ACTION_EIGHTYFIVE = 85;
    static final int ACTION_EIGHTYSIX = 86;
    static final int ACTION_EIGHTYSEVEN = 87;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    /**
     * Target counts per task kind. The kind is a random index into this array, so adding an entry
     * adds a kind.
     */
    private static final int[] taskTargets = new int[]{10, 5, 5, 10, 1000000, 1};
    /**
     * Indexed by the current upgrade level minus one. It has nine entries, so only levels 1 to 9
     * can be upgraded.
     */
    private static final int[] itemIdRange = new int[]{695, 696, 697, 698, 699, 700, 701, 702, 703};
    /**
     * Success percent per upgrade level, indexed like itemIdRange. The two arrays must stay the
     * same length.
     */
    private static final int[] dropChances = new int[]{50, 35, 25, 20, 15, 12, 10, 8, 5};
    /**
     * One reputation kind per entry. Every reputation check loops over all ten, so adding a name
     * raises the requirement for every exchange and upgrade.
     */
    private static final String[] itemNames = new String[]{"N\u00f3n", "V\u0169 kh\u00ed", "\u00c1o", "Li\u00ean", "G\u0103ng tay", "Nh\u1eabn", "Qu\u1ea7n", "Ng\u1ecdc b\u1ed9i", "Gi\u00e0y", "Ph\u00f9"};
    /**
     * -1 means no menu is open. groupSlots then holds an empty array.
     */
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];
    private static boolean awaitingReply;

    /**
     * The labels and action ids are parallel arrays. A selected entry index is looked up in
     * groupSlots, so both arrays must have the same length and order.
     */
    static void openMenu(int n, String[] stringArray, int[] nArray) throws Exception {
        if (stringArray.length != nArray.length) {
            throw new Exception(new StringBuffer().append("NPC menu/action mismatch ").append(n).toString());
        }
        // The flag is cleared before the quest check, so only the first menu opened after it was
        // set gets the quest entry.
        if (awaitingReply) {
            awaitingReply = false;
            int n2 = QuestManager.evaluateAction(n);
            if (n2 != 0) {
                // The quest entry goes at index 0 of both arrays, which shifts every original
                // entry down by one and keeps labels and actions aligned.
                String[] stringArray2 = new String[stringArray.length + 1];
                int[] nArray2 = new int[nArray.length + 1];
                stringArray2[0] = QuestManager.getStepText(n2);
                // Step 1 maps to 170, steps 3 to 7 map to 173 and 175 to 178, and any other
                // result, including 2, falls back to 172.
                nArray2[0] = n2 == 1 ? 170 : (n2 == 3 ? 173 : (n2 == 4 ? 175 : (n2 == 5 ? 176 : (n2 == 6 ? 177 : (n2 == 7 ? 178 : 172)))));
                System.arraycopy(stringArray, 0, stringArray2, 1, stringArray.length);
                System.arraycopy(nArray, 0, nArray2, 1, nArray.length);
                stringArray = stringArray2;
                nArray = nArray2;
            }
        }
        activeGroup = n;
        groupSlots = nArray;
        // An empty menu sends no packet. The state is reset to "none open" and a toggle is sent
        // instead.
        if (stringArray.length == 0) {
            activeGroup = -1;
            groupSlots = new int[0];
            KhanhNguyen9872.sendToggle(true);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The packet body is only the UTF strings back to back with no count, so the reader has to
        // consume entries until the data ends.
        for (int i = 0; i < stringArray.length; ++i) {
            dataOutputStream.writeUTF(stringArray[i]);
        }
        dataOutputStream.flush();
        KhanhNguyen9872.enqueuePacket((byte)63, byteArrayOutputStream.toByteArray());
    }

    private static void openConfirm(int n, String string, String[] stringArray, int[] nArray) throws Exception {
        if (stringArray.length != nArray.length) {
            throw new Exception(new StringBuffer().append("NPC confirm/action mismatch ").append(n).toString());
        }
        // The state is set before the packet is built, so a later write failure still leaves this
        // dialog recorded as active.
        activeGroup = n;
        groupSlots = nArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(192);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(n);
        dataOutputStream.writeUTF(string);
        // The count is written as one byte, so only the low 8 bits are sent. More than 255 entries
        // would be miscounted by the reader.
        dataOutputStream.writeByte(stringArray.length);
        for (int i = 0; i < stringArray.length; ++i) {
            dataOutputStream.writeUTF(stringArray[i]);
        }
        dataOutputStream.flush();
        KhanhNguyen9872.enqueuePacket((byte)39, byteArrayOutputStream.toByteArray());
    }

    /**
     * Returns without opening anything when there is no quest data.
     */
    static void openServerMenu(int n) throws Exception {
        byte[] byArray = QuestManager.findQuestData();
        if (byArray == null) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray));
        String string = dataInputStream.readUTF();
        // This byte is read only to advance past it. Its value is not used.
        dataInputStream.readUnsignedByte();
        int n2 = dataInputStream.readUnsignedByte();
        String[] stringArray = new String[n2];
        int[] nArray = new int[n2];
        for (int i = 0; i < n2; ++i) {
            int n3 = dataInputStream.readUnsignedByte();
            stringArray[i] = dataInputStream.readUTF();
            // Entry numbers start at 1 and map onto actions from 181, so 1 becomes 181 and 3
            // becomes 183.
            nArray[i] = 181 + n3 - 1;
        }
        dataInputStream.close();
        BattleMenu.openConfirm(n, string, stringArray, nArray);
    }

    private static void openEquipMenu(int n) throws Exception {
        String[] stringArray = new String[]{"Đá", "Nón", "Vũ khí", "Áo", "Dây chuyền", "Găng tay", "Nhẫn", "Quần", "Ngọc Bội", "Giày", "Bùa", "Linh tinh"};
        int[] nArray = new int[stringArray.length];
        for (int i = 0; i < nArray.length; ++i) {
            // The actions run from 330 to 341 in the same order as the twelve labels.
            nArray[i] = 330 + i;
        }
        BattleMenu.openMenu(n, stringArray, nArray);
    }

    private static void openNinjaMenu(int n) throws Exception {
        if (n == 9) {
            BattleMenu.openMenu(n, new String[]{"Ninja Kiếm", "Ninja Phi Tiêu"}, new int[]{4001, 4002});
        } else if (n == 10) {
            BattleMenu.openMenu(n, new String[]{"Ninja Kunai", "Ninja Cung"}, new int[]{4003, 4004});
        } else {
            BattleMenu.openMenu(n, new String[]{"Ninja Đao", "Ninja Quạt"}, new int[]{4005, 4006});
        }
    }

    private static void openRankMenu(int n) throws Exception {
        // All four entries share action 130, so they differ only by their position in the menu.
        BattleMenu.openMenu(n, new String[]{"Top đại gia", "Top cao thủ", "Top gia tộc", "Top hang động"}, new int[]{130, 130, 130, 130});
    }

    private static void openRegisterMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"\u0110\u0103ng k\u00fd", "Chinh ph\u1ee5c", "Thi\u00ean b\u1ea3ng", "\u0110\u1ecba b\u1ea3ng"}, new int[]{163, 164, 165, 166});
    }

    private static void openPanelB(int n) throws Exception {
        ArenaChallenge.registerForBoard(n);
    }

    private static void openPanelC(int n) throws Exception {
        ArenaChallenge.showBoardSlots(n);
    }

    private static void openPanelD(int n) throws Exception {
        ArenaChallenge.showBoardRanking(n);
    }

    private static int rankOf(KhanhNguyen9872.Character character) {
        return ArenaChallenge.boardTypeOf(character);
    }

    private static String labelFor(int n) {
        return ArenaChallenge.boardName(n);
    }

    private static void openClothesMenu(int n) throws Exception {
        boolean bl = KhanhNguyen9872.currentPlayer().gender == 1;
        // Gender 1 gets the even ids 1020 to 1028. Every other gender gets the odd ids 1021 to
        // 1029, in the same label order.
        BattleMenu.openMenu(n, new String[]{"Nón", "Áo", "Găng tay", "Quần", "Giày"}, bl ? new int[]{1020, 1022, 1024, 1026, 1028} : new int[]{1021, 1023, 1025, 1027, 1029});
    }

    private static void openRewardMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"Nhận thưởng", "Cấp 35", "Cấp 45", "Cấp 55", "Cấp 65", "Cấp 75", "Cấp 95"}, new int[]{142, 6001, 6002, 6003, 6004, 6005, 6006});
    }

    private static void openGroupMenu(int n) throws Exception {
        BattleMenu.openMenu(n, new String[]{"Tham gia", "Thành tích", "Hướng dẫn"}, new int[]{245, 246, 247});
    }

    private static void handleSchoolFeature(int n) throws Exception {
        BattleMenu.notifySchoolLocked();
    }

    private static void notifySchoolLocked() throws Exception {
        KhanhNguyen9872.sendMessage("Máy chủ gốc chưa mở tính năng Giao chiến trường học.");
    }

    /**
     * The stage flags are reset even when the player is not on a stage map.
     */
    static void advanceStage() throws Exception {
        BattleMenu.resetStageFlags();
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // Only maps 150 to 152 return the player. Each one sends the player to the same map and
        // spawn point that enterArea uses for 1, 27 and 72.
        if (character.mapId < 150 || character.mapId > 152) {
            return;
        }
        if (character.mapId == 150) {
            character.mapId = 1;
            character.posX = 193;
            character.posY = 384;
        } else if (character.mapId == 151) {
            character.mapId = 27;
            character.posX = 647;
            character.posY = 408;
        } else {
            character.mapId = 72;
            character.posX = 1611;
            character.posY = 672;
        }
        // The online mark is refreshed only for online characters and happens after the move.
        // Status, zone, dirty flag and refresh always follow.
        if (character.online) {
            KhanhNguyen9872.markOnline(character);
        }
        ServerMessageHandler.clearStatusByte(character);
        ServerMessageHandler.resetZoneSlot();
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    private static void openHelpPanel(int n) throws Exception {
        CaveManager.enterStage(n);
    }

    private static boolean isTownMap() {
        int n = KhanhNguyen9872.getSlot();
        return n == 10 || n == 17 || n == 22 || n == 32 || n == 38 || n == 43 || n == 48 || n == 138 || n == 162;
    }

    private static boolean isCapitalMap() {
        int n = KhanhNguyen9872.getSlot();
        return n == 1 || n == 27 || n == 72 || n == 0 || n == 56 || n == 73;
    }

    /**
     * Maps 0, -1, 22 and every id of 72 or above are always open. The other maps need a minimum
     * rank, and because each check is "at least", a higher rank also opens every lower group.
     */
    private static boolean isMapUnlocked(int n) {
        if (n == 0 || n >= 72 || n == -1) {
            return true;
        }
        int n2 = KhanhNguyen9872.currentPlayer().rank;
        if (n == 22) {
            return true;
        }
        if (n2 >= 3 && (n == 21 || n == 23)) {
            return true;
        }
        if (n2 >= 5 && (n == 6 || n == 20)) {
            return true;
        }
        if (n2 >= 6 && (n == 25 || n == 69 || n == 70 || n == 2 || n == 71 || n == 26)) {
            return true;
        }
        if (n2 >= 8 && (n == 27 || n == 1)) {
            return true;
        }
        if (n2 >= 10 && (n == 3 || n == 4 || n == 28 || n == 60 || n == 39 || n == 46)) {
            return true;
        }
        if (n2 >= 14 && (n == 29 || n == 40 || n == 5)) {
            return true;
        }
        if (n2 >= 15 && (n == 7 || n == 8 || n == 65 || n == 30 || n == 31)) {
            return true;
        }
        if (n2 >= 16 && (n == 63 || n == 47 || n == 9)) {
            return true;
        }
        if (n2 >= 17 && (n == 32 || n == 61 || n == 33)) {
            return true;
        }
        if (n2 >= 18 && (n == 48 || n == 50 || n == 10 || n == 11)) {
            return true;
        }
        if (n2 >= 19 && n == 49) {
            return true;
        }
        if (n2 >= 21 && (n == 12 || n == 34 || n == 51 || n == 57)) {
            return true;
        }
        if (n2 >= 22 && n == 35) {
            return true;
        }
        if (n2 >= 24 && (n == 52 || n == 66)) {
            return true;
        }
        if (n2 >= 25 && n == 13) {
            return true;
        }
        if (n2 >= 26 && n == 64) {
            return true;
        }
        if (n2 >= 27 && n == 14) {
            return true;
        }
        if (n2 >= 28 && (n == 38 || n == 15 || n == 68 || n == 67 || n == 16)) {
            return true;
        }
        if (n2 >= 31 && (n == 68 || n == 67 || n == 16)) {
            return true;
        }
        // This last group needs rank 30. Any map not listed anywhere stays locked.
        return n2 >= 30 && (n == 17 || n == 41 || n == 43 || n == 42 || n == 59 || n == 24 || n == 36 || n == 37 || n == 62 || n == 44 || n == 45 || n == 53 || n == 54 || n == 55 || n == 18 || n == 19 || n == 58);
    }

    private static void enterArea(int n) throws Exception {
        if (!BattleMenu.isMapUnlocked(n)) {
            KhanhNguyen9872.sendMessage("Bạn chưa thể đến khu vực này. Hãy hoàn thành nhiệm vụ trước.");
            return;
        }
        // This is the default spawn for maps without their own entry point below.
        int n2 = 35;
        int n3 = 100;
        if (n == 22) {
            n2 = 228;
            n3 = 192;
        } else if (n == 10) {
            n2 = 109;
            n3 = 264;
        } else if (n == 17) {
            n2 = 1480;
            n3 = 264;
        } else if (n == 32) {
            n2 = 2502;
            n3 = 384;
        } else if (n == 38) {
            n2 = 397;
            n3 = 336;
        } else if (n == 43) {
            n2 = 2529;
            n3 = 240;
        } else if (n == 48) {
            n2 = 140;
            n3 = 432;
        } else if (n == 1) {
            n2 = 193;
            n3 = 384;
        } else if (n == 27) {
            n2 = 647;
            n3 = 408;
        } else if (n == 72) {
            n2 = 1611;
            n3 = 672;
        }
        KhanhNguyen9872.switchMap(n, n2, n3);
    }

    private static void savePosition(int n) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        character.savedMapId = character.mapId;
        character.savedPosX = character.posX;
        character.savedPosY = character.posY;
        // The client state is reset after the save so it shows the new saved position.
        BattleMenu.resetClientState();
        BattleMenu.sendMessage(n, "L\u01b0u to\u1ea1 \u0111\u1ed9 th\u00e0nh c\u00f4ng.");
    }

    /**
     * Adds one copy only when none is held, so repeated calls never stack the item.
     */
    private static void grantItemIfMissing(int n, int n2, String string) throws Exception {
        if (Inventory.countItem(n2) > 0) {
            return;
        }
        Inventory.addItem(n2, 1, true, (byte)0, (byte)0);
    }

    /**
     * Every held copy is removed before one is added, so the count ends at one whatever it was.
     */
    private static void replaceItem(int n, int n2, String string) throws Exception {
        int n3 = Inventory.countItem(n2);
        if (n3 > 0) {
            Inventory.removeItem(n2, n3);
        }
        Inventory.addItem(n2, 1, true, (byte)0, (byte)0);
    }

    private static boolean hasPermission(int n, int n2) throws Exception {
        return QuestManager.isAtStep(n, n2);
    }

    private static void acceptDailyTask(int n) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int[] nArray = BattleMenu.getCcTable();
        if (character.level < 50) {
            BattleMenu.sendMessage(n, "Trình độ từ cấp 50 trở lên mới được tham gia.");
            return;
        }
        // The checks run in order: level, then an active task, then tasks left today. The first
        // one that fails sends its message and stops.
        if (nArray[3] != 0) {
            BattleMenu.sendMessage(n, "Con hãy hoàn thành nhiệm vụ được giao trước.");
            return;
        }
        if (nArray[4] <= 0) {
            BattleMenu.sendMessage(n, "Con đã hoàn thành đủ số nhiệm vụ cho ngày hôm nay rồi");
            return;
        }
        // Drawn before the item pick. A failed pick returns silently and leaves the daily count
        // unused.
        int n2 = KhanhNguyen9872.nextRandom(taskTargets.length);
        int n3 = pickRandomTaskIndex(character);
        if (n3 < 0) {
            return;
        }
        // slot 3: task active, 32: task kind, 33: target count, 34: task item, 16: progress, 4: tasks left today
        nArray[3] = 1;
        nArray[32] = n2;
        // For example, kind 4 needs 1000000 and kind 5 needs 1.
        nArray[33] = taskTargets[n2];
        nArray[34] = n3;
        nArray[16] = 0;
        nArray[4] = nArray[4] - 1;
        BattleMenu.resetClientState();
        BattleMenu.sendMessage(n, BattleMenu.describeTask());
    }

    private static void completeDailyTask(int n) throws Exception {
        int[] nArray = BattleMenu.getCcTable();
        if (nArray[3] == 0) {
            BattleMenu.sendMessage(n, "Hi\u1ec7n t\u1ea1i con ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0o");
        } else if (nArray[16] >= nArray[33]) {
            int n2 = Inventory.getItemIndexAt(nArray[34]);
            // Reputation is given only for an item index from 0 to 9. The task is cleared either
            // way, so an out-of-range index finishes the task with no reward.
            if (n2 >= 0 && n2 < itemNames.length) {
                BattleMenu.addReputation(n2, 5);
                BattleMenu.sendMessage(n, "- 5 \u0111i\u1ec3m danh v\u1ecdng " + itemNames[n2]);
            }
            BattleMenu.resetTaskSlots(nArray);
            BattleMenu.resetClientState();
        } else {
            BattleMenu.sendMessage(n, "Con h\u00e3y ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 \u0111\u01b0\u1ee3c giao tr\u01b0\u1edbc.");
        }
    }

    private static void cancelDailyTask(int n) throws Exception {
        int[] nArray = BattleMenu.getCcTable();
        if (nArray[3] == 0) {
            BattleMenu.sendMessage(n, "Hi\u1ec7n t\u1ea1i con ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0o");
            return;
        }
        // The description is taken before resetTaskSlots clears the task. Cancelling does not give
        // back the daily count used when the task was accepted.
        String string = BattleMenu.describeTask();
        BattleMenu.resetTaskSlots(nArray);
        BattleMenu.resetClientState();
        KhanhNguyen9872.sendNamedPair("Thông báo", "Đã hủy nhiệm vụ " + string);
    }

    private static void exchangeReputation(int n) throws Exception {
        // Every one of the ten kinds needs at least 100. The first kind that falls short stops the
        // exchange.
        for (int i = 0; i < itemNames.length; ++i) {
            if (BattleMenu.getReputation(i) >= 100) continue;
            BattleMenu.sendMessage(n, "Kh\u00f4ng \u0111\u1ee7 100 \u0111i\u1ec3m danh v\u1ecdng m\u1ed7i lo\u1ea1i.");
            return;
        }
        if (Inventory.findFreeSlot(KhanhNguyen9872.currentPlayer().bagIndex) < 0) {
            BattleMenu.sendMessage(n, "H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng.");
            return;
        }
        int n2 = Inventory.addItem(685, 1, true, (byte)0, (byte)0);
        // The client state is reset only when the item was actually added.
        if (n2 >= 0) {
            BattleMenu.resetClientState();
        }
    }

    private static void confirmUpgrade(int n, boolean bl) throws Exception {
        if (BattleMenu.checkUpgradeRequirements(n, bl) < 0) {
            return;
        }
        // The level is read as an unsigned byte. checkUpgradeRequirements has already limited it
        // to 1 to 9, so the index below is valid.
        int n2 = KhanhNguyen9872.currentPlayer().equipLevels[14] & 0xFF;
        // The second mode doubles the chance, so level 3 shows 25% or 50%.
        int n3 = dropChances[n2 - 1] * (bl ? 2 : 1);
        BattleMenu.openChoiceConfirm(bl ? 3 : 2, bl ? 279 : 278, n, new StringBuffer().append("B\u1ea1n c\u00f3 mu\u1ed1n n\u00e2ng c\u1ea5p Nguy\u1ec7t Nh\u00e3n v\u1edbi t\u1ec9 l\u1ec7 th\u00e0nh c\u00f4ng l\u00e0 ").append(n3).append("% kh\u00f4ng?").toString());
    }

    private static void performUpgrade(int n, boolean bl) throws Exception {
        // Requirements are checked again here because reputation, items or bag space may have
        // changed since the confirmation was shown.
        int n2 = BattleMenu.checkUpgradeRequirements(n, bl);
        if (n2 < 0) {
            return;
        }
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        int n3 = character.equipLevels[14] & 0xFF;
        int n4 = dropChances[n3 - 1];
        if (bl) {
            n4 *= 2;
        }
        // For example, a chance of 25 succeeds when the roll from 0 to 99 is below 25.
        boolean bl2 = KhanhNguyen9872.nextRandom(100) < n4;
        if (bl2) {
            // The next level is the item id right after the current slot-14 id, read as an
            // unsigned 16-bit value.
            int n5 = (character.equipIds[14] & 0xFFFF) + 1;
            Inventory.clearSlot(14);
            Inventory.addItem(n5, 1, true, (byte)0, (byte)0);
        } else {
            BattleMenu.sendMessage(n, "N\u00e2ng c\u1ea5p th\u1ea5t b\u1ea1i.");
        }
        // This runs whether the upgrade succeeds or fails.
        Inventory.setItemCount(n2, 10);
        BattleMenu.resetClientState();
    }

    private static int checkUpgradeRequirements(int n, boolean bl) throws Exception {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // -1 tells the caller to stop. A message has already been sent for every failure.
        if (character.equipIds.length <= 14 || character.equipIds[14] < 0) {
            BattleMenu.sendMessage(n, "H\u00e3y s\u1eed d\u1ee5ng Nguy\u1ec7t Nh\u00e3n \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y.");
            return -1;
        }
        int n2 = character.equipLevels[14] & 0xFF;
        if (n2 >= 10 || n2 < 1 || n2 > itemIdRange.length) {
            BattleMenu.sendMessage(n, n2 >= 10 ? "Nguy\u1ec7t Nh\u00e3n \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a." : "H\u00e3y s\u1eed d\u1ee5ng Nguy\u1ec7t Nh\u00e3n \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y.");
            return -1;
        }
        // Each reputation kind needs (level + 1) times 100, so level 3 needs 400 of each kind.
        int n3 = (n2 + 1) * 100;
        for (int i = 0; i < itemNames.length; ++i) {
            if (BattleMenu.getReputation(i) >= n3) continue;
            BattleMenu.sendMessage(n, new StringBuffer().append("Kh\u00f4ng \u0111\u1ee7 ").append(n3).append(" \u0111i\u1ec3m danh v\u1ecdng m\u1ed7i lo\u1ea1i.").toString());
            return -1;
        }
        int n4 = itemIdRange[n2 - 1];
        if (!BattleMenu.hasItemCount(n4, 10)) {
            BattleMenu.sendMessage(n, new StringBuffer().append("Y\u00eau c\u1ea7u ph\u1ea3i c\u00f3 10 vi\u00ean ").append(Inventory.getItemName(n4)).toString());
            return -1;
        }
        if (Inventory.findFreeSlot(character.bagIndex) < 0) {
            BattleMenu.sendMessage(n, "H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng.");
            return -1;
        }
        // On success it returns the material item id for the level, for example 697 for level 3.
        return n4;
    }

}
