final class BattleMenu {
    private static final int PACKET_CODE_40 = 40;
    private static final int ERROR_CODE = 101;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_CLAN = 12;
    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_RANKING = 16;
    static final int ACTION_CHALLENGE = 33;
    static final int ACTION_THIRTY_FOUR = 34;
    static final int OP_SETTINGS = 35;
    static final int SCREEN_DUEL_ARENA = 36;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int ACTION_FORTY_ONE = 41;
    static final int MODE_REFRESH = 42;
    static final int ACTION_FORTY_THREE = 43;
    static final int ACTION_FORTYFIVE = 45;
    static final int ACTION_EIGHTYSIX = 86;
    static final int OP_ABANDON_DAILY = 89;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];

    private static boolean awaitingReply;
    private static int pendingType = -1;
    private static int pendingAction = -1;
    private static int pendingValue = -1;
    private static int lastIndex = -1;
    private static String pendingName;
    private static int pendingItem = -1;
    private static long lastTickTime2;
    private static long lastWinTime;


    /**
     * Settles the battle once. battle[97] is 0 while undecided, then 1 for a win or 2 for a loss,
     * so a second call returns early. battle[98] counts wins and battle[99] counts losses.
     */
    private static void announceBattleResult(boolean performerWon) throws Exception {
        KhanhNguyen9872.Character performer = KhanhNguyen9872.currentPlayer();
        int[] battle = getCcTable();
        if (battle[97] != 0) return;
        int opponentId = battle[93];
        battle[97] = performerWon ? 1 : 2;
        if (performerWon) {
            battle[98]++;
        } else {
            battle[99]++;
        }
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        // A null or empty display name is announced as "Offline".
        String performerName = performer.displayName != null && performer.displayName.length() != 0 ? performer.displayName : "Offline";
        String opponentName = BossSaveStore.getClanName(opponentId);
        String clanA = performerWon ? performerName : opponentName;
        String clanB = performerWon ? opponentName : performerName;
        KhanhNguyen9872.sendCommand(new StringBuffer().append("Gia t\u1ed9c ").append(clanA).append(" \u0111\u00e3 gi\u00e0nh chi\u1ebfn th\u1eafng tr\u01b0\u1edbc gia t\u1ed9c ").append(clanB).toString());
        // Starts the five-second countdown that updateBattle uses to move the player off the map.
        lastWinTime = System.currentTimeMillis();
        resetClientState();
    }

    /**
     * Clears battle[94] to battle[97] and releases any held opponent. The opponent in battle[93]
     * is kept unless clearTarget is set. Zero timestamps let the next tick run at once and stop
     * any pending return countdown.
     */
    private static void resetBattleState(boolean clearTarget) throws Exception {
        int[] battle = getCcTable();
        int opponentId = battle[93];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        battle[94] = 0;
        battle[95] = 0;
        battle[96] = 0;
        battle[97] = 0;
        if (clearTarget) battle[93] = 0;
        lastTickTime2 = 0L;
        lastWinTime = 0L;
    }

    /**
     * Does nothing without an opponent in battle[93]. Before a result it ticks damage. After a
     * result it only waits out the return delay.
     */
    private static void updateBattle() throws Exception {
        KhanhNguyen9872.Character performer = KhanhNguyen9872.currentPlayer();
        int[] battle = getCcTable();
        int opponentId = battle[93];
        if (opponentId <= 0) return;
        long now = System.currentTimeMillis();
        if (battle[97] != 0) {
            // Five seconds after the result, send the player back to a regular map.
            if (lastWinTime > 0L && now - lastWinTime >= 5000L) {
                resetBattleState(true);
                int safeMap = performer.savedMapId;
                // Negative ids and maps 110, 129, 160 and 161 are never used as the return map.
                // Those fall back to the home map and home coordinates.
                boolean invalidMap = safeMap < 0 || safeMap == 110 || safeMap == 129 || safeMap == 160 || safeMap == 161;
                if (invalidMap) {
                    safeMap = performer.homeMapId;
                    performer.savedX = performer.homeX;
                    performer.savedY = performer.homeY;
                }
                KhanhNguyen9872.switchMap(safeMap, performer.savedX, performer.savedY);
                resetClientState();
                return;
            }
        } else if (performer.mapId == 129 && now - lastTickTime2 >= 500L) {
            lastTickTime2 = now;
            // The player's hit is a quarter of attack, at least 1. Attack 10 gives 2, and attack 3
            // gives 0, raised to 1.
            int yourHit = SkillManager.getAttack(performer) / 4;
            yourHit = Math.max(1, yourHit);
            applyThirdHit(opponentId, yourHit);
            // If the player's hit already settled the battle, skip the counter-damage for this
            // tick.
            if (battle[97] != 0) return;
            // battle[96] is the tick count so far. A negative result means no damage this tick,
            // and the counter is not advanced.
            int damageEach = BossSaveStore.computeDamage(opponentId, battle[96], now);
            if (damageEach < 0) return;
            // HP is clamped at 0. With 30 HP and 45 damage it becomes 0 and the loss is announced.
            int hp = battle[94] - damageEach;
            if (hp < 0) hp = 0;
            battle[94] = hp;
            battle[96]++;
            if (hp <= 0) {
                announceBattleResult(false);
            } else {
                KhanhNguyen9872.markDirty();
            }
        }
    }

    /**
     * Checks run in order: clan in battle[0], digits only, parse, range 1 to 50, then at least 6
     * free inventory slots. A negative addItem result ends the call without a message.
     */
    private static void buyRerolls(String quantityText) throws Exception {
        int[] battle = getCcTable();
        int clanId = battle[0];
        if (clanId <= 0) {
            KhanhNguyen9872.sendMessage("B\u1ea1n \u0111\u00e3 c\u00f3 gia t\u1ed9c \u0111\u00e2u.");
            return;
        }
        if (!isDigits(quantityText)) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        int quantity;
        // Digit-only text can still overflow int, as with "99999999999", so the parse failure is
        // caught too.
        try {
            quantity = Integer.parseInt(quantityText);
        } catch (Exception e) {
            KhanhNguyen9872.sendMessage("S\u1ed1 l\u01b0\u1ee3ng nh\u1eadp v\u00e0o kh\u00f4ng h\u1ee3p l\u1ec7");
            return;
        }
        if (quantity > 50) {
            KhanhNguyen9872.sendMessage("B\u1ea1n c\u00f3 th\u1ec3 \u0111\u1ed5i t\u1ed1i \u0111a 50 l\u1ea7n");
            return;
        }
        if (quantity < 1) {
            KhanhNguyen9872.sendMessage("B\u1ea1n ph\u1ea3i \u0111\u1ed5i \u00edt nh\u1ea5t 1 l\u1ea7n");
            return;
        }
        int occupied = countFreeInventorySlots();
        if (occupied < 6) {
            KhanhNguyen9872.sendMessage("H\u00e3y ch\u1eeba ra 6 ch\u1ed7 tr\u1ed1ng trong h\u00e0nh trang");
            return;
        }
        int createdIndex = Inventory.addItem(894, quantity, true, (byte) 0, (byte) 0);
        if (createdIndex < 0) {
            return;
        }
        KhanhNguyen9872.sendMessage(new StringBuffer().append("B\u1ea1n \u0111\u00e3 mua th\u00e0nh c\u00f4ng ").append(quantity).append(" gi\u1ea5y ph\u00e9p").toString());
    }

    /**
     * A slot counts as free when its entry is negative.
     */
    private static int countFreeInventorySlots() throws Exception {
        KhanhNguyen9872.Character ch = KhanhNguyen9872.currentPlayer();
        short[] inventory = ch.inventory;
        int free = 0;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] >= 0) continue;
            free++;
        }
        return free;
    }

    private static void showGuide() throws Exception {
        KhanhNguyen9872.showDialog("H\u01b0\u1edbng d\u1eabn \u1ea5n t\u1ed9c",
                "H\u00e3y tham gia v\u00e0o 1 gia t\u1ed9c b\u1ea5t k\u00ec \u0111\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c \u1ea5n t\u1ed9c \n\n\u0110\u1ec3 th\u0103ng \u1ea5n t\u1ed9c b\u1ea1n c\u1ea7n : gi\u1ea5y ph\u00e9p n\u00e2ng c\u1ea5p + \u0111\u00e1 linh h\u1ed3n\n\n\u0110\u00e1 linh h\u1ed3n t\u00ecm \u1edf s\u1ef1 ki\u1ec7n \n\nC\u00f3 th\u1ec3 ph\u00f9 ph\u00e9p t\u1ea1o \u0111\u00e1 linh h\u1ed3n t\u1eeb : b\u1ee5i linh h\u1ed3n + tr\u01b0\u1ee3ng linh h\u1ed3n\n\nXem chi ti\u1ebft t\u1ea1i : gameportal.example/Tinhnang");
    }

    private static void showSocialMenu(int parentOp,
                                      String postureTitle,
                                      int myAmount,
                                      String amountLabel,
                                      int postureIndex) throws Exception {
        openMenu(parentOp, new String[]{
                "B\u1ea3ng x\u1ebfp h\u1ea1ng",
                "Nh\u1eadp h\u1ecdc",
                "T\u1ea9y \u0111i\u1ec3m",
                "N\u00f3i chuy\u1ec7n",
                "Giao chi\u1ebfn"
        }, new int[]{2, ACTION_ELEVEN, ACTION_CLAN, 1, 13});
    }

    /**
     * battle[7] holds the last check-in day and bit 1 of battle[8] marks the welcome gift as
     * taken. Each label list must match its action list in length and order; entries are dropped
     * in pairs.
     */
    private static void showMainMenu2(int parentOp) throws Exception {
        int[] battle = getCcTable();
        // Whole UTC days since the epoch. 172800000 ms gives day 2.
        int dayUtc = (int) (System.currentTimeMillis() / 86400000L);
        boolean needCheckin = battle[7] != dayUtc;
        boolean needWelcome = (battle[8] & 1) == 0;
        // The label holds a literal backslash followed by n, not a newline character.
        String expLabel = isExpDisabled() ? "[T\u1eaft]\\nKh\u00f4ng nh\u1eadn kinh nghi\u1ec7m" : "[B\u1eadt]\\nKh\u00f4ng nh\u1eadn kinh nghi\u1ec7m";
        String botLabel = BossSaveStore.isBotEnabled() ? "T\u1eaft Bot" : "B\u1eadt Bot";
        if (needCheckin && needWelcome) {
            openMenu(parentOp, new String[]{"\u0110i\u1ec3m danh", "Qu\u00e0 t\u00e2n th\u1ee7", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_CHALLENGE, ACTION_THIRTY_FOUR, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else if (needCheckin) {
            openMenu(parentOp, new String[]{"\u0110i\u1ec3m danh", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_CHALLENGE, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else if (needWelcome) {
            openMenu(parentOp, new String[]{"Qu\u00e0 t\u00e2n th\u1ee7", "Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{ACTION_THIRTY_FOUR, 35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        } else {
            openMenu(parentOp, new String[]{"Nh\u1eadp giftcode", expLabel, "B\u1ecf h\u1ebft nhi\u1ec7m v\u1ee5", "Thu\u00ea Server Game", "\u0110\u1ed5i t\u00ean \u0111\u0103ng nh\u1eadp", "\u0110\u1ed5i t\u00ean nh\u00e2n v\u1eadt", "\u0110\u1ed5i t\u00ean clan", "H\u1ee7y clan", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", botLabel, "Nh\u1eadn v\u1eadt ph\u1ea9m", "Nh\u1eadn xu", "Nh\u1eadn l\u01b0\u1ee3ng", "Nh\u1eadn y\u00ean"}, new int[]{35, 197, 15, 202, 198, 199, 200, 201, 265, 266, 268, 267, 321, 322, 323});
        }
    }

    /**
     * Resource 0 is xu, 1 is luong, and any other value is yen, each asking for 500,000,000. A
     * result of 0 or less means nothing was added; the wallet state is pushed only on success.
     */
    private static void grantBonus(int parentOp, int resource) throws Exception {
        int added;
        String resourceName;
        if (resource == 0) {
            added = CurrencyWallet.addXu(500000000L);
            resourceName = "xu";
        } else if (resource == 1) {
            added = CurrencyWallet.addLuong(500000000L);
            resourceName = "l\u01b0\u1ee3ng";
        } else {
            added = CurrencyWallet.addYen(500000000L);
            resourceName = "y\u00ean";
        }
        if (added <= 0) {
            KhanhNguyen9872.sendCommand(new StringBuffer().append("B\u1ea1n \u0111\u00e3 \u0111\u1ea1t gi\u1edbi h\u1ea1n 2.000.000.000 ").append(resourceName).append(".").toString());
            return;
        }
        CurrencyWallet.sendWalletState();
        KhanhNguyen9872.refreshState();
        KhanhNguyen9872.sendCommand(new StringBuffer().append("B\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c ").append(added).append(" ").append(resourceName).append(".").toString());
    }

    private static void showServerMenu(int parentOp) throws Exception {
        openMenu(parentOp, new String[]{"Th\u00f4ng tin", "T\u00ecnh tr\u1ea1ng boss", "T\u00ecnh tr\u1ea1ng s\u1ef1 ki\u1ec7n", "\u0110i t\u1edbi", "L\u01b0u d\u1eef li\u1ec7u", "B\u1ea3o tr\u00ec", "T\u00ecm ng\u01b0\u1eddi ch\u01a1i", "Nh\u1eadp l\u1ec7nh"}, new int[]{191, 265, 266, 192, 193, 194, 195, 196});
    }

    /**
     * The player id is kept in lastIndex so actions 281 and 283 in handleResponse act on this
     * player.
     */
    static void openPlayerMenu(int parentOp, int playerId) throws Exception {
        KhanhNguyen9872.Character target = KhanhNguyen9872.getPlayer(playerId);
        if (target == null) {
            KhanhNguyen9872.sendMessage("Kh\u00f4ng t\u00ecm th\u1ea5y ng\u01b0\u1eddi ch\u01a1i n\u00e0y!");
            return;
        }
        lastIndex = playerId;
        openMenu(parentOp, new String[]{"Th\u00f4ng tin", "Kh\u00f3a t\u00e0i kho\u1ea3n", "\u0110i t\u1edbi"}, new int[]{281, 282, 283});
    }

    /**
     * Level 9 is the ceiling. A negative level queues type 10 with action 295, otherwise type 11
     * with action 296; handleResponse treats both alike. Rate and costs are shown for the next
     * level.
     */
    static void showAwakeningUpgrade(int slot) throws Exception {
        if (!Inventory.canAwaken(slot)) return;
        int level = Inventory.getAwakenThreshold(slot);
        if (level >= 9) {
            KhanhNguyen9872.sendCommand("\u0110\u00e3 \u0111\u1ea1t ng\u01b0\u1ee1ng t\u1ed1i \u0111a");
            return;
        }
        int target = level + 1;
        // Set before queueAction, which leaves lastIndex untouched, so the confirmed action reads
        // this slot.
        lastIndex = slot;
        queueAction(level < 0 ? 10 : 11, level < 0 ? 295 : 296, 5, new StringBuffer().append("Th\u0103ng ng\u01b0\u1ee1ng khai h\u00f3a l\u00ean c\u1ea5p ").append(target).append(" \n T\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng: ").append(Inventory.getThresholdSuccessRate(target)).append("% \n C\u1ea7n ").append(formatWithCommas((long) Inventory.getThresholdXuCost(target))).append(" xu v\u00e0 ").append(formatWithCommas((long) Inventory.getThresholdLuongCost(target))).append(" l\u01b0\u1ee3ng").toString());
    }

    static void showAwakeningLevelUp(int slot) throws Exception {
        int itemIndex = Inventory.findAwakenItem(slot);
        if (itemIndex < 0) return;
        // A non-negative blocking threshold means the threshold must be raised before any
        // level-up.
        if (Inventory.getBlockingThreshold(itemIndex) >= 0) {
            KhanhNguyen9872.sendCommand("B\u1ea1n c\u1ea7n n\u00e2ng ng\u01b0\u1ee1ng khai h\u00f3a \u0111\u1ec3 ti\u1ebfp t\u1ee5c n\u00e2ng c\u1ea5p.");
            return;
        }
        int level = Inventory.getAwakenThreshold(itemIndex);
        int tier = Inventory.getAwakenLevel(itemIndex);
        // pendingItem carries the item into the branch choice, since this path queues no
        // confirmation.
        if (tier == 0) {
            // First level: let the player pick the attribute branch.
            pendingItem = itemIndex;
            openMenu(kindFive, new String[]{"S\u1ee9c m\u1ea1nh", "Ph\u00f2ng th\u1ee7", "H\u1ed3i ph\u1ee5c"}, new int[]{292, 293, 294});
            return;
        }
        // The tier can never pass the threshold. At threshold 9 the message reports the maximum
        // instead.
        if (level <= tier) {
            KhanhNguyen9872.sendCommand(level < 9 ? "B\u1ea1n c\u1ea7n n\u00e2ng ng\u01b0\u1ee1ng khai h\u00f3a \u0111\u1ec3 ti\u1ebfp t\u1ee5c n\u00e2ng c\u1ea5p." : "B\u1ea1n \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a n\u00e2ng c\u1ea5p.");
            return;
        }
        int tierIdx = tier + 1;
        lastIndex = itemIndex;
        queueAction(ACTION_CLAN, 297, kindFive, new StringBuffer().append("Th\u0103ng c\u1ea5p khai h\u00f3a l\u00ean c\u1ea5p ").append(tierIdx).append(" \n T\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng: ").append(Inventory.getLevelSuccessRate(tierIdx)).append("% \n C\u1ea7n ").append(formatWithCommas((long) Inventory.getLevelXuCost(tierIdx))).append(" xu v\u00e0 ").append(formatWithCommas((long) Inventory.getLevelLuongCost(tierIdx))).append(" l\u01b0\u1ee3ng").toString());
    }

    /**
     * Drops any open group selection and any text left by an earlier confirmation before recording
     * the new one.
     */
    private static void queueAction(int type, int action, int value, String message) throws Exception {
        activeGroup = -1;
        groupSlots = new int[0];
        awaitingReply = false;
        pendingType = type;
        pendingAction = action;
        pendingValue = value;
        pendingName = null;
        KhanhNguyen9872.sendNotice(type, message);
    }

    private static void queueActionWithText(int type, int action, int value, String message, String text) throws Exception {
        queueAction(type, action, value, message);
        // Set after queueAction, because queueAction clears pendingName.
        pendingName = text;
    }

    /**
     * Confirms or cancels the one pending action. Empty data is ignored, as is any reply when
     * nothing is pending.
     */
    static void handleResponse(byte[] data) throws Exception {
        if (data == null || data.length == 0) return;
        // Reads the byte unsigned, so -1 becomes 255.
        int reply = data[0] & 0xff;
        // Reply 0 cancels whatever confirmation is pending.
        if (reply == 0) {
            pendingType = -1;
            pendingAction = -1;
            pendingValue = -1;
            lastIndex = -1;
            pendingName = null;
            // Only a cancel clears pendingItem; a confirmation leaves it as it was.
            pendingItem = -1;
            KhanhNguyen9872.sendToggle(true);
            return;
        }
        if (pendingType < 0) return;
        // The reply must equal the pending type, except that reply 1 confirms any positive pending
        // type.
        if (reply != pendingType && !(reply == kindOne && pendingType > 0)) return;
        int action = pendingAction;
        int value = pendingValue;
        int idx = lastIndex;
        String text = pendingName;
        // Pending state is cleared before dispatch, so a repeated reply cannot run the same action
        // twice. Unknown action codes fall through and do nothing.
        pendingType = -1;
        pendingAction = -1;
        pendingValue = -1;
        lastIndex = -1;
        pendingName = null;
        switch (action) {
            case 270: {
                KhanhNguyen9872.changeUsername(text);
                break;
            }
            case 271: {
                KhanhNguyen9872.renamePlayer(text);
                break;
            }
            case 272: {
                KhanhNguyen9872.renameClan(text);
                break;
            }
            case 273: {
                KhanhNguyen9872.disbandClan();
                break;
            }
            case 274: {
                runFreeAction(value);
                break;
            }
            case 275: {
                Inventory.confirmFirstChoice();
                break;
            }
            case 276: {
                Inventory.confirmSecondChoice();
                break;
            }
            case 277: {
                cancelDailyTask(value);
                break;
            }
            case 278: {
                performUpgrade(value, false);
                break;
            }
            case 279: {
                performUpgrade(value, true);
                break;
            }
            case 280: {
                buyReputation(value);
                break;
            }
            case 281: {
                KhanhNguyen9872.showPlayerInfo(idx);
                break;
            }
            case 283: {
                KhanhNguyen9872.warpToPlayerMap(idx);
                break;
            }
            case 295:
            case 296: {
                Inventory.upgradeThreshold(idx);
                break;
            }
            case 297: {
                Inventory.upgradeAwakenLevel(idx);
                break;
            }
            case 320: {
                Inventory.applyItemChoice(idx);
                break;
            }
        }
    }

    private static void runFreeAction(int value) throws Exception {
        QuestManager.startRaid();
    }

    /**
     * Valid names are 1 to 15 ASCII letters or digits after trimming. " ab1 " passes, while "a b"
     * and null fail.
     */
    private static boolean isValidName(String name) {
        if (name == null) return false;
        String t = name.trim();
        if (t.length() < 1 || t.length() > 15) return false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
                return false;
        }
        return true;
    }

    private static String normalizeName(String name) {
        // Null stays null.
        return name == null ? null : name.trim().toLowerCase();
    }

    /**
     * Flips bit 2 of battle[8], then reopens the menu so the label shows the new state.
     */
    private static void toggleExpGain(int parentOp) throws Exception {
        int[] battle = getCcTable();
        int bit = battle[8];
        if ((bit & 2) == 0) {
            battle[8] = bit | 2;
            resetClientState();
            KhanhNguyen9872.sendMessage("B\u1eadt kh\u00f4ng nh\u1eadn kinh nghi\u1ec7m");
        } else {
            battle[8] = bit & ~2;
            resetClientState();
            KhanhNguyen9872.sendMessage("T\u1eaft kh\u00f4ng nh\u1eadn kinh nghi\u1ec7m");
        }
        showMainMenu2(parentOp);
    }

    static boolean isExpDisabled() {
        int[] battle = getCcTable();
        // Bit 2 set means experience gain is turned off.
        return (battle[8] & 2) != 0;
    }

}
