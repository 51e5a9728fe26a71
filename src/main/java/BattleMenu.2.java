final class BattleMenu {

    /**
     * These values are npc ids matched in showActionMenu; ids with no constant appear there as
     * literals, and ACTION_FIFTY, ACTION_QUEST, ACTION_VILLAGE, ACTION_HUNDREDTHREE and
     * ACTION_ARENA match no case, so they fall to the default menu.
     */
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;

    static final int ACTION_CLAN = 12;
    static final int ACTION_SHOP = 13;
    static final int ACTION_GUILD = 14;

    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_RANKING = 16;

    static final int ACTION_CHALLENGE = 33;
    static final int ACTION_BETTING = 35;

    static final int ACTION_FIFTY = 50;
    static final int ACTION_QUEST = 74;
    static final int ACTION_VILLAGE = 90;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;

    /**
     * -1 together with an empty groupSlots means no group is selected; cases 7 and 8 reset both
     * together.
     */
    private static int activeGroup = -1;
    private static int[] groupSlots = new int[0];
    private static boolean awaitingReply;
    /**
     * Starts on. It decides which main-menu entries appear and whether the tournament can be
     * viewed or entered.
     */
    private static boolean autoRefresh = true;
    /**
     * Wall-clock milliseconds, set only when a tournament match starts.
     */
    private static long lastDuelTick;

    /**
     * In every openMenu call the label array and the code array are parallel, so label i triggers
     * code i. Keep both the same length and order when editing.
     */
    private static void showActionMenu(int npcId) throws Exception {
        // The timed-stage check runs before the switch so that it overrides every npc's own menu
        // with a single exit option. It also clears awaitingReply.
        if (NpcConditions.isInTimedStage(npcId)) {
            awaitingReply = false;
            openMenu(npcId, new String[]{"Rời khỏi nơi này"}, new int[]{284});
            return;
        }

        switch (npcId) {
            case ACTION_NONE: {
                showMainMenu(npcId);
                break;
            }
            case kindOne: {
                openMenu(npcId, new String[]{"Y phục", "Nói chuyện"}, new int[]{3, 1});
                break;
            }
            case ACTION_TWO: {
                openMenu(npcId, new String[]{"Trang sức", "Nhiệm vụ danh vọng", "Nói chuyện"}, new int[]{4, 5, 1});
                break;
            }
            case 3: {
                openMenu(npcId, new String[]{"Dược phẩm (Yên)", "Dược phẩm (Xu)", "Nói chuyện"}, new int[]{1007, 1006, 1});
                break;
            }
            case 4: {
                openMenu(npcId, new String[]{"Thức ăn (Yên)", "Thức ăn (Xu)", "Nói chuyện", "Thiên Địa bảng"}, new int[]{1009, 1008, 1, 18});
                break;
            }
            case 5: {
                openMenu(npcId, new String[]{"Khai Hóa", "Lưu tọa độ", "Vùng Đất Ma Quỷ", "Mở rương", "Nói chuyện"}, new int[]{44, 7, 8, 6, 1});
                break;
            }
            case 6: {
                openMenu(npcId, new String[]{"Nâng cấp", "Luyện đá", "Tách", "Chuyển hóa", "Luyện ngọc", "Khảm", "Gọt ngọc", "Tháo ngọc", "Nói chuyện"}, new int[]{9, 10, 2013, 2033, 2046, 2047, 2049, 2050, 1});
                break;
            }
            case 7: {
                // Outside a town map this npc shows no menu. It clears the group selection and
                // sends a toggle instead.
                if (!isTownMap()) {
                    activeGroup = -1;
                    groupSlots = new int[0];
                    KhanhNguyen9872.sendToggle(true);
                    return;
                }

                openMenu(npcId, new String[]{"Nói chuyện", "Làng Kojin", "Làng Sanzu", "Làng Tone", "Làng chài", "Làng Chakumi", "Làng Echigo", "Làng Oshin"}, new int[]{1, 3010, 3017, 3022, 3032, 3038, 3043, 3048});
                break;
            }
            case 8: {
                // Same rule as case 7, but gated on the capital map.
                if (!isCapitalMap()) {
                    activeGroup = -1;
                    groupSlots = new int[0];
                    KhanhNguyen9872.sendToggle(true);
                    return;
                }

                openMenu(npcId, new String[]{"Trường Hirosaki", "Trường Haruna", "Trường Ookaza", "Nói chuyện"}, new int[]{3001, 3027, 3072, 1});
                break;
            }
            case 9: {
                showSocialMenu(npcId, "Ninja Kiếm", 1, "Ninja Phi Tiêu", 2);
                break;
            }
            case 10: {
                showSocialMenu(npcId, "Ninja Kunai", 3, "Ninja Cung", 4);
                break;
            }
            case ACTION_ELEVEN: {
                showSocialMenu(npcId, "Ninja Đao", 5, "Ninja Quạt", 6);
                break;
            }
            case ACTION_CLAN: {
                openMenu(npcId, new String[]{"Nhận kiếm gỗ", "Hướng dẫn", "Nói chuyện", "Hủy vật phẩm và nhiệm vụ", "Thứ thân", "Chủ thân"}, new int[]{48, 14, 1, 56, 57, 58});
                break;
            }
            case ACTION_SHOP: {
                openMenu(npcId, new String[]{"Chọn khu vực"}, new int[]{16});
                break;
            }
            case ACTION_GUILD:
            case ACTION_TOURNAMENT:
            case ACTION_RANKING: {
                ChristmasTreeData.giveOrnamentTasks(npcId);
                break;
            }
            case 17: {
                // The greeting is extra. The empty menu below opens whether or not it is sent.
                if (NpcConditions.isSpecialAction(npcId)) {
                    sendMessage(npcId, "Xin chào, ta là người dân ở làng Chài, trên dường đi đã bị bọn quái thú tấn công, xin hãy giúp ta tìm đường quay trở về.");
                }
                openMenu(npcId, new String[0], new int[0]);
                break;
            }
            case 18: {
                openMenu(npcId, new String[]{"Bán cá", "Nói chuyện"}, new int[]{17, 1});
                break;
            }
            case 19: {
                openMenu(npcId, new String[0], new int[0]);
                break;
            }
            case 20: {
                if (hasPermission(32, 1)) {
                    openMenu(npcId, new String[]{"Nhận cần câu", "Nói chuyện"}, new int[]{22, 1});
                } else {
                    openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
                }
                break;
            }
            case 21: {
                openMenu(npcId, new String[]{"Nhận Ruby", "Luyện Ruby", "Nâng cấp Ruby", "Nói chuyện"}, new int[]{19, 20, 21, 1});
                break;
            }
            case 22: {
                openMenu(npcId, new String[]{"Nói chuyện", "Ninja đệ nhất", "Bảng xếp hạng"}, new int[]{1, 350, 352});
                break;
            }
            case 23: {
                if (hasPermission(23, 1)) {
                    openMenu(npcId, new String[]{"Nhận chìa khóa", "Nói chuyện"}, new int[]{23, 1});
                } else {
                    openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
                }
                break;
            }
            case 24: {
                openMenu(npcId, new String[]{"Đổi lượng sang xu ", "Đổi lượng sang yên ", "Top VXMM", "Top Săn Boss", "Nhận thưởng thăng cấp", "Nói chuyện"}, new int[]{53, 54, 210, 211, 31, 1});
                break;
            }
            case 25: {
                if (isAdminRoom()) {
                    openMenu(npcId, new String[]{"Rời khỏi nơi này", "Tổng kết"}, new int[]{234, 222});
                } else {
                    openMenu(npcId, new String[]{"Trang chủ", "NV mỗi ngày", "NV Truy bắt Tà Thú", "Chiến trường", "Thất thú ải"}, new int[]{49, 29, 30, 219, 235});
                }
                break;
            }
            case 26: {
                openMenu(npcId, new String[]{"Cửa hàng", "Quầy sách", "Thời trang", "Gia tộc"}, new int[]{1014, 1015, 1032, 1034});
                break;
            }
            case 27: {
                openMenu(npcId, new String[]{"Cắm chìa khóa"}, new int[]{40});
                break;
            }
            case 28: {
                openMenu(npcId, new String[]{"Gian hàng", "Bán vật phẩm", "Nhận lại vật phâm"}, new int[]{150, 151, 152});
                break;
            }
            case 29:
            case 31:
            case 35: {
                resetPending(npcId, null);
                break;
            }
            case 30: {
                openMenu(npcId, new String[]{"Lật hình", "Mã quà tặng", "Vòng quay vip", "Vòng quay thường"}, new int[]{160, 35, 161, 162});
                break;
            }
            case 32: {
                openMenu(npcId, new String[]{"Chiến trường kẹo", "Gia tộc chiến", "Liên Server", "Đổi điểm tinh tú", "Tinh luyện"}, new int[]{236, 239, 241, 242, 43});
                break;
            }
            case ACTION_CHALLENGE: {
                EventCalendar.runCurrentEvent(npcId);
                break;
            }
            case 34: {
                BossDataTableF.showNpcMenu(npcId);
                break;
            }
            case 36: {
                if (KhanhNguyen9872.isReady()) {
                    openMenu(npcId, new String[]{"Quản lý"}, new int[]{190});
                } else {
                    resetPending(npcId, "Bạn không có quyền sử dụng chức năng này.");
                }
                break;
            }
            case 37: {
                showDuelMenuFor(npcId);
                break;
            }
            case 38: {
                ChristmasTreeData.giveGuideTask(npcId);
                break;
            }
            case 39:
            case 43: {
                openMenu(npcId, new String[]{"Nhận bí kíp", "Luyện bí kíp", "Nâng cấp bí kíp", "Nói chuyện"}, new int[]{36, 37, 38, 1});
                break;
            }
            case 40: {
                openMenu(npcId, new String[]{"Nói chuyện", "Thánh địa Fujuka"}, new int[]{1, 39});
                break;
            }
            case 41: {
                LunarNewYearEvent.showPlantMenu(npcId);
                break;
            }
            case 42: {
                ChristmasTreeData.giveCakeTask(npcId);
                break;
            }
            default: {
                openMenu(npcId, new String[]{"Nói chuyện"}, new int[]{1});
            }
        }

    }

    /**
     * Map 110 (bet arena) and map 161 (tournament) replace the usual menu. Elsewhere the label for
     * code 256 follows autoRefresh, and code 253 is offered only while it is on.
     */
    private static void showMainMenu(int npcId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

        if (player.mapId == 110) {
            openMenu(npcId, new String[]{"Rời khỏi nơi này", "Đặt cược", "Nói chuyện"}, new int[]{248, 249, 1});
        } else if (player.mapId == 161) {
            showDuelMenu(npcId);
        } else if (autoRefresh) {
            openMenu(npcId, new String[]{"Binh khí", "Gia tộc", "Hang động sau trường", "Lôi đài", "Ninja tài năng", "Tắt TLS", "Nói chuyện"}, new int[]{1002, 24, 25, 26, 253, 256, 1});
        } else {
            openMenu(npcId, new String[]{"Binh khí", "Gia tộc", "Hang động sau trường", "Lôi đài", "Bật TLS", "Nói chuyện"}, new int[]{1002, 24, 25, 26, 256, 1});
        }

    }

    /**
     * Slot 0 of the table selects the menu. A value of zero or less gives the founding options,
     * and any positive value gives the domain options. Codes 114, 263 and 264 appear in both.
     */
    private static void showClanMenu(int npcId) throws Exception {
        int[] table = getCcTable();

        if (table[0] <= 0) {
            openMenu(npcId, new String[]{"Thành lập", "Thăng ấn", "Hướng dẫn", "Hủy ấn"}, new int[]{110, 114, 263, 264});
        } else {
            openMenu(npcId, new String[]{"Lãnh địa gia tộc", "Nhận ấn tộc", "Giấy phép nâng cấp", "Thăng ấn", "Hướng dẫn", "Hủy ấn"}, new int[]{111, 112, 113, 114, 263, 264});
        }

    }

    /**
     * The position is not recorded while on map 110 or 161. This keeps the return point outside
     * the arena and tournament maps, even if this is called again from inside them.
     */
    private static void saveCurrentState() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();

        if (player.mapId != 110 && player.mapId != 161) {
            player.savedMapId = player.mapId;
            player.savedX = player.x;
            player.savedY = player.y;
        }

    }

    private static void resumeBattleState(int npcId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // A pending bet duel is closed out first, while the player is still reported on map 110.
        if (player.mapId == 110 && player.arenaChallenge) {
            endBetDuel(false);
        }

        int mapId = player.savedMapId;

        // No usable saved position: fall back to the home position
        if (mapId < 0 || mapId == 110 || mapId == 161) {
            mapId = player.homeMapId;
            player.savedX = player.homeX;
            player.savedY = player.homeY;
        }

        // If no saved position is usable, this moves to the home map using the home coordinates
        // copied above.
        KhanhNguyen9872.switchMap(mapId, player.savedX, player.savedY);
    }

    private static void placeBet(String text) throws Exception {
        int amount;

        // The digit check rejects signs and other characters. parseInt can still throw when the
        // digits overflow an int, and that case gets the same invalid-amount message.
        if (isDigits(text)) {
            try {
                amount = Integer.parseInt(text);
            } catch (Exception e) {
                KhanhNguyen9872.sendMessage("Số tiền đặt cược không hợp lệ.");
                return;
            }

            // Accepted bets run from 1000 to 100000 inclusive. Affordability is checked only after
            // the range check.
            if (amount < 1000) {
                sendMessage(0, "Tối thiểu phải là 1.000xu.");
            } else if (amount > 100000) {
                sendMessage(0, "Chỉ được đặt tối đa 100.000 xu.");
            } else if (CurrencyWallet.canAfford(amount, 0L, 0L)) {
                KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
                player.betAmount = amount;

                // A duel starts only when all three hold: a challenge is flagged, slot 87 holds an
                // opponent id, and the player is on map 110. Otherwise the bet is only stored and
                // confirmed.
                if (player.arenaChallenge && getCcTable()[87] > 0 && player.mapId == 110) {
                    startBetDuel();
                } else {
                    KhanhNguyen9872.sendMessage("Đã đặt cược " + formatWithCommas((long) amount) + " xu cho trận đấu.");
                }

            } else {
                KhanhNguyen9872.sendMessage("Không đủ xu.");
            }
        } else {
            KhanhNguyen9872.sendMessage("Số tiền đặt cược không hợp lệ.");
        }

    }

    private static void challengePlayer(String name) throws Exception {
        // A null name becomes empty and is rejected as invalid.
        String targetName = name == null ? "" : name.trim();

        if (targetName.length() == 0) {
            KhanhNguyen9872.sendMessage("Tên nhân vật không hợp lệ.");
        } else {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            int opponentId = BossSaveStore.findIdByName(targetName);

            // No opponent was found. The challenge flag is still set, but clearing slot 87 means a
            // later bet only gets stored and confirmed.
            if (opponentId <= 0) {
                player.arenaChallenge = true;
                getCcTable()[87] = 0;
                KhanhNguyen9872.sendMessage("Đã gửi lời thách đấu tới " + targetName + ". Hãy chọn một ninja đang có mặt để bắt đầu.");
            } else {
                // Any earlier bet duel is ended, and the position is saved, before slots 87 to 91
                // are rewritten and the map switches to 110.
                endBetDuel(false);
                saveCurrentState();
                int[] table = getCcTable();
                table[87] = opponentId;
                // The player's stat is clamped to at least 1, so a zero or negative value from
                // getStatA becomes 1.
                table[88] = Math.max(1, SkillManager.getStatA(player));
                table[89] = BossSaveStore.getStat(opponentId);
                table[90] = 0;
                table[91] = 0;
                player.arenaChallenge = true;
                BossSaveStore.enterArena(opponentId);
                KhanhNguyen9872.switchMap(110, 155, 264);
                KhanhNguyen9872.sendNamedPair("Lôi đài", BossSaveStore.getName(opponentId) + " đã chấp nhận thách đấu. Hãy đặt cược để bắt đầu.");
                resetClientState();
            }

        }
    }

    private static void reloadData() throws Exception {
        BattleManager.sendBattleInfo();
    }

    private static void showMatchResults() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] table = getCcTable();
        String result = "";
        // Slot 12 counts wins and slot 92 counts losses. With neither above zero, an empty text is
        // sent.
        if (table[12] > 0) {
            result = result + "1. " + player.name + " thắng " + table[12] + " trận\n";
        }
        if (table[92] > 0) {
            result = result + "2. " + player.name + " thua " + table[92] + " trận\n";
        }
        if (result.length() == 0) {
            result = "";
        }
        KhanhNguyen9872.sendNamedPair("Kết quả", result);
    }

    private static void showTournamentMenu(int npcId) throws Exception {
        // While autoRefresh is off, the tournament is reported closed and no menu opens.
        if (!autoRefresh) {
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
        } else if (KhanhNguyen9872.currentPlayer().inTournament) {
            // A player already in the tournament is offered only "join" (code 254). Others can
            // also choose "watch" (code 255).
            openMenu(npcId, new String[]{"Tham gia"}, new int[]{254});
        } else {
            openMenu(npcId, new String[]{"Xem thi đấu", "Tham gia"}, new int[]{255, 254});
        }
    }

    private static void startTournamentMatch() throws Exception {
        if (!autoRefresh) {
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
        } else {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            int[] table = getCcTable();
            // Slot 80 caches the opponent. A new opponent is searched for by level, and cached,
            // only when the cached id has no name.
            int opponentId = table[80];
            if (BossSaveStore.getName(opponentId).length() == 0) {
                opponentId = BossSaveStore.findOpponent(player.level);
                table[80] = opponentId;
            }

            // An id of zero or less means nobody is entered, so no match state is changed.
            if (opponentId <= 0) {
                KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            } else {
                // The position is saved before the switch to map 161, so resumeBattleState can
                // return the player to it.
                saveCurrentState();
                player.inTournament = true;
                player.tournamentActive = true;
                player.tournamentOver = false;
                // Slots 81 to 85 hold the match state. Slot 82 takes the player's stat clamped to
                // at least 1, and slot 83 takes the opponent's stat.
                table[81] = 1;
                table[82] = Math.max(1, SkillManager.getStatA(player));
                table[83] = BossSaveStore.getStat(opponentId);
                table[84] = 0;
                table[85] = 0;
                lastDuelTick = System.currentTimeMillis();
                BossSaveStore.enterTournament(opponentId);
                KhanhNguyen9872.switchMap(161, 360, 384);
                KhanhNguyen9872.sendNamedPair("Ninja Tài Năng", "Xin chào " + player.name + "!\nTrận đấu của bạn sẽ bắt đầu sau ít phút nữa, hãy cố gắng hết sức để hạ gục đối thủ của bạn.\nChúc may mắn <3");
                resetClientState();
            }
        }
    }
}
