final class BattleMenu {
    private static final BlobStore npcTalkWire = new BlobStore("npc_talk_wire");
    private static final BlobStore npcDialogueWire = new BlobStore("npc_dialogue_wire");

    /**
     * Masking with 0x7FFFFFFF clears the sign bit, so the seed always lies in 0..2147483647.
     */
    private static int randomSeed = (int) (System.currentTimeMillis() & 0x7FFFFFFF);

    private static final int GROUP_1000 = 1000;

    private static final int ACTION_3 = 3;
    private static final int ACTION_4 = 4;
    private static final int ACTION_5 = 5;
    private static final int ACTION_6 = 6;
    private static final int ACTION_7 = 7;
    private static final int ACTION_8 = 8;
    private static final int ACTION_9 = 9;
    private static final int ACTION_10 = 10;
    private static final int MENU_CODE_11 = 11;
    private static final int MENU_CODE_12 = 12;
    private static final int MENU_CODE_13 = 13;

    private static final int chatCodeAlpha = 152;
    private static final int chatCodeBeta = 330;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int kindFive = 5;
    static final int MODE_SHOP = 6;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_NINE = 9;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_CLAN = 12;
    static final int ACTION_SHOP = 13;
    static final int ACTION_GUILD = 14;
    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_RANKING = 16;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_CHALLENGE = 33;


    static final int ACTION_THIRTY_FOUR = 34;
    static final int SCREEN_DUEL_ARENA = 36;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int MODE_CLOSE = 40;

    static final int ACTION_FORTY_ONE = 41;
    static final int ACTION_FORTY_THREE = 43;
    static final int ACTION_FORTY_FOUR = 44;
    static final int ACTION_FORTYFIVE = 45;
    static final int ACTION_FORTYSIX = 46;
    static final int ACTION_FORTYSEVEN = 47;
    static final int ACTION_FORTYEIGHT = 48;
    static final int ACTION_FORTYNINE = 49;
    static final int ACTION_FIFTY = 50;

    static final int ACTION_QUEST = 74;

    static final int ACTION_SEVENTYSIX = 76;

    static final int ACTION_SEVENTYSEVEN = 77;
    static final int ACTION_SEVENTYEIGHT = 78;
    static final int ACTION_SEVENTYNINE = 79;
    static final int ACTION_EIGHTY = 80;
    static final int ACTION_EIGHTYTWO = 82;
    static final int ACTION_EIGHTYTHREE = 83;
    static final int ACTION_EIGHTYFOUR = 84;
    static final int ACTION_EIGHTYFIVE = 85;
    static final int ACTION_EIGHTYSIX = 86;
    static final int ACTION_EIGHTYSEVEN = 87;
    static final int OP_ACCEPT_DAILY = 88;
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
    static final int ACTION_HUNDREDTHREE = 103;
    static final int kindOneHundredTwelve = 112;

    /**
     * These fields are static, so one copy is shared by every call to this class rather than kept
     * per player id.
     */
    private static boolean awaitingReply;
    /**
     * -1 means no index is held; codes 281 and 283 pass this value on as it stands.
     */
    private static int lastIndex = -1;
    /**
     * -1 means nothing is pending; codes 292 to 294 consume the value and put it back to -1.
     */
    private static int pendingItem = -1;
    /**
     * Set by code 315 just before the prompt goes out, so the next text reply can be told apart
     * from other inputs.
     */
    private static boolean awaitingQuantityInput;
    private static int countB;
    private static int lastSlot = -1;

    /**
     * A single flag shared by everyone and flipped by code 256, so one toggle changes the state
     * for all callers.
     */
    private static boolean autoRefresh = true;
    static Class hostClass;

    /**
     * Routes one menu code. Order matters: the feature modules are asked first and any of them can
     * claim a code, even one the switch below also handles. Then the range checks run, and only
     * after those the exact-value switch. A code that nothing matches is dropped without a reply.
     */
    private static void dispatchAction(int playerId, int menuCode) throws Exception {
        // each feature module gets the first chance to handle the code
        if (EventCalendar.handleEventPacket(playerId, menuCode)) {
            return;
        }

        if (BossDataTableA.handleMenu(playerId, menuCode)) {
            return;
        }

        if (BossDataTableB.handleMenu(playerId, menuCode)) {
            return;
        }

        if (BossDataTableC.handleMenu(playerId, menuCode)) {
            return;
        }

        if (BossDataTableD.handleMenu(playerId, menuCode)) {
            return;
        }

        if (BossDataTableH.handleMenu(playerId, menuCode)) {
            return;
        }

        if (Achievements.handleMenu(playerId, menuCode)) {
            return;
        }

        if (BossDataTableF.handleMenu(playerId, menuCode)) {
            return;
        }

        if (ChristmasTreeData.completeTask(playerId, menuCode)) {
            return;
        }

        if (LunarNewYearEvent.handleAction(playerId, menuCode)) {
            return;
        }

        // Codes 300 to 307 map onto 880 to 887; for example 303 becomes confirmFusion(883). The
        // upper bound is exclusive, so 308 falls through to its own check.
        if (menuCode >= 300 && menuCode < 300 + 8) {
            confirmFusion(880 + menuCode - 300);
            return;
        }
        if (menuCode >= 316 && menuCode < 320) {
            // Codes 316 to 319 store filters 0 to 3. The cast to byte cannot overflow in this
            // range.
            KhanhNguyen9872.currentPlayer().pickupFilter = (byte) (menuCode - 316);
            return;
        }
        if (menuCode == 308) {
            togglePickup();
            return;
        }
        if (menuCode == 309) {
            openPickupMenu();
            return;
        }
        if (menuCode == 310) {
            openPickupRangeMenu();
            return;
        }
        if (menuCode == 311) {
            openPickupFilterMenu();
            return;
        }
        if (menuCode == 312 || menuCode == 313 || menuCode == 314) {
            // 312 stores -1, 313 stores 240 and 314 stores 360. Every other code leaves the range
            // unchanged.
            KhanhNguyen9872.currentPlayer().pickupRange = (menuCode == 312 ? -1 : (menuCode == 313 ? 240 : 360));
            return;
        }
        if (menuCode == 315) {
            // The flag must be set before the prompt is sent, so that the reply is read as a range
            // value.
            awaitingQuantityInput = true;
            KhanhNguyen9872.sendTextShort("Phạm vi", 9999);
            return;
        }
        // The values that other menus offer (1014 to 1019, 1032, 1034) reach this check and open
        // shops 14 to 19, 32 and 34. Any new shop code has to stay below 1100.
        if (menuCode >= 1000 && menuCode < 1100) {
            Inventory.openShop(menuCode - 1000);
            return;
        }
        // Menu entries such as 2010, 2011, 2012, 2031, 2043 to 2045 land here as panels 10, 11,
        // 12, 31 and 43 to 45.
        if (menuCode >= 2000 && menuCode < 2100) {
            Inventory.openPanel(menuCode - 2000);
            return;
        }
        // The area number is menuCode - 3000, so 3000 to 3199 gives areas 0 to 199.
        if (menuCode >= 3000 && menuCode < 3200) {
            enterArea(menuCode - 3000);
            return;
        }
        if (menuCode >= 4000 && menuCode < 4010) {
            SkillManager.joinSchool(menuCode - 4000, playerId);
            return;
        }
        if (menuCode >= 5000 && menuCode < 6000) {
            BossDataTableD.handleItemAction(playerId, menuCode - 5000);
            return;
        }
        if (menuCode >= 6000 && menuCode < 6200) {
            openHelpPanel(menuCode - 6000);
            return;
        }
        // The level entries of case 31 (7010 to 7050) become sub-menus 10 to 50. The bound 7131
        // keeps indices at 130 or below.
        if (menuCode >= 7000 && menuCode < 7131) {
            openSubMenu(playerId, menuCode - 7000);
            return;
        }
        // Options 0 to 11. This check runs before the switch, so no switch case between 330 and
        // 341 could ever be reached.
        if (menuCode >= 330 && menuCode < 342) {
            ServerMessageHandler.selectOption(menuCode - 330);
            return;
        }
        // The six weapon entries offered by case 352 (354 to 359) are all handled here before the
        // switch. None of them passes its own index on.
        if (menuCode >= 354 && menuCode <= 359) {
            sendNumberedEntry(playerId);
            return;
        }
        // Codes 380 to 387 select items 0 to 7.
        if (menuCode >= 380 && menuCode < 388) {
            selectMenuItem(playerId, menuCode - 380);
            return;
        }
        // The codes left at this point are exact values. Many are the values that the menus opened
        // below hand back as the user's next choice.
        switch (menuCode) {
            case 1:
                sendQuestHint(playerId);
                break;
            case 2:
                openRankMenu(playerId);
                break;
            case 3:
                openClothesMenu(playerId);
                break;
            case 4:
                // Labels and codes are parallel arrays: the label at index i sends the code at
                // index i. Here the four labels open shops 16 to 19.
                openMenu(playerId, new String[]{"Liên", "Nhẫn", "Ngọc bội", "Phù"}, new int[]{1016, 1017, 1018, 1019});
                break;
            case 5:
                // The codes do not follow label order. The last label, the guide, sends 104, while
                // the three upgrade or purchase labels send 105 to 107.
                openMenu(playerId, new String[]{"Nhận", "Trả", "Hủy", "Nhận Geningan", "Nâng cấp", "Nâng cấp VIP", "Mua điểm danh vọng", "Hướng dẫn"}, new int[]{100, 101, 102, 103, 105, 106, 107, 104});
                break;
            case 6:
                openMenu(playerId, new String[]{"Mở rương", "Mở giới hạn xu", "Mở bộ sưu tập", "Cải trang", "Tháo cải trang"}, new int[]{52, 216, 45, 46, 47});
                break;
            case 7:
                savePosition(playerId);
                break;
            case 8:
                // Below level 60 only a message is sent and the map switch is skipped.
                if (KhanhNguyen9872.currentPlayer().level < 60) {
                    sendMessage(playerId, "Trình độ cấp 60 mới có thể sử dụng chức năng này.");
                } else {
                    KhanhNguyen9872.switchMap(139, 40, 384);
                }
                break;
            case 9:
                openMenu(playerId, new String[]{"Thường", "Cẩn thận", "Hướng dẫn"}, new int[]{2010, 2031, 1});
                break;
            case 10:
                openMenu(playerId, new String[]{"Yên", "Xu"}, new int[]{2012, 2011});
                break;
            case 11:
                openNinjaMenu(playerId);
                break;
            case 12:
                openMenu(playerId, new String[]{"Tiềm năng", "Kỹ năng"}, new int[]{512, 513});
                break;
            case 13:
                openGroupMenu(playerId);
                break;
            case 14:
                sendMainMenu(playerId);
                break;
            case 15:
                queueAction(7, 274, playerId, "Bạn có muốn dùng 2000 lượng bỏ qua hết nhiệm vụ để lấy yoroi ?");
                break;
            case 16:
                ServerMessageHandler.showPanel(true);
                break;
            case 17:
                openMenu(playerId, new String[]{"Xương cá", "Giao lục", "Cá Koi", "Cá đĩa lam", "Buồm tím", "Sao biển xanh", "Cua hoàng đế"}, new int[]{5895, 5896, 5897, 5898, 5899, 5900, 5901});
                break;
            case 18:
                openRegisterMenu(playerId);
                break;
            case 19:
                Inventory.prepareRuby();
                break;
            case 20:
                int value = Inventory.rateRuby();
                // A negative rating sends nothing. Otherwise the parity of the rating picks which
                // of the two texts is shown.
                if (value >= 0) {
                    sendMessage(playerId, value % 2 == 0 ? "Ta cảm thấy ruby của con khá mạnh đấy!" : "Con chỉ cần cố gắng một chút nữa thôi!");
                }
                break;
            case 21:
                int result = Inventory.upgradeRuby();
                // Only results 1 and 0 produce a message; any other value is silent.
                if (result == 1) {
                    sendMessage(playerId, "Nâng cấp thành công!");
                } else if (result == 0) {
                    sendMessage(playerId, "Nâng cấp thất bại!");
                }
                break;
            case 22:
                if (hasPermission(32, 1)) {
                    replaceItem(playerId, 266, "cần câu");
                }
                break;
            case 23:
                if (hasPermission(23, 1)) {
                    replaceItem(playerId, 231, "chìa khóa cơ quan");
                }
                break;
            case 24:
                showClanMenu(playerId);
                break;
            case 25:
                openRewardMenu(playerId);
                break;
            case 26:
                openMenu(playerId, new String[]{"Thách đấu", "Xem thi đấu", "Kết quả"}, new int[]{250, 251, 252});
                break;
            case 27:
                showTournamentMenu(playerId);
                break;
            case 28:
                openMenu(playerId, new String[]{"Cửa hàng", "Quầy sách", "Thời trang", "Gia tộc"}, new int[]{1014, 1015, 1032, 1034});
                break;
            case 29:
                openMenu(playerId, new String[]{"Nhận", "Hủy", "Hoàn thành", "Đi làm NV"}, new int[]{120, 121, 122, 126});
                break;
            case 30:
                openMenu(playerId, new String[]{"Nhận", "Hủy", "Hoàn thành"}, new int[]{123, 124, 125});
                break;
            case 31:
                openMenu(playerId, new String[]{"Cấp 10", "Cấp 20", "Cấp 30", "Cấp 40", "Cấp 50"}, new int[]{7010, 7020, 7030, 7040, 7050});
                break;
            case 32:
                showEventMenu(playerId);
                break;
            case 33:
                openSlotMenu(playerId);
                break;
            case 34:
                openTeamMenu(playerId);
                break;
            case 35:
                openEventBoard(playerId);
                break;
            case 36:
                Inventory.prepareBook();
                break;
            case 37:
                value = Inventory.rateBook();
                if (value >= 0) {
                    sendMessage(playerId, value % 2 == 0 ? "Ta cảm thấy bí kíp của con khá mạnh đấy!" : "Con chỉ cần cố gắng một chút nữa thôi!");
                }
                break;
            case 38:
                result = Inventory.upgradeBook();
                if (result == 1) {
                    sendMessage(playerId, "Nâng cấp thành công!");
                } else if (result == 0) {
                    sendMessage(playerId, "Nâng cấp thất bại!");
                }
                break;
            case 39:
                FujukaEvent.startEvent();
                break;
            case 40:
                ClanTerritory.openLockedGate();
                break;
            case 43:
                openMenu(playerId, new String[]{"Luyện tinh thạch", "Tinh luyện vật phẩm", "Dịch chuyển trang bị", "Hướng dẫn"}, new int[]{2043, 2044, 2045, 244});
                break;
            case 44:
                openMenu(playerId, new String[]{"Thăng Ngưỡng", "Thăng Cấp", "Hướng dẫn"}, new int[]{50, 51, 1});
                break;
            case 45:
                KhanhNguyen9872.sendSkillList();
                break;
            case 46:
                KhanhNguyen9872.sendCostumeList();
                break;
            case 47:
                KhanhNguyen9872.unequipCostume();
                break;
            case 48:
                replaceItem(playerId, 194, "kiếm gỗ");
                break;
            case 49:
                enterArea(KhanhNguyen9872.currentPlayer().areaId);
                break;
            case 50:
                KhanhNguyen9872.sendThresholdRewards();
                break;
            case 51:
                KhanhNguyen9872.sendMilestoneRewards();
                break;
            case 52:
                KhanhNguyen9872.sendItemList();
                break;
            case 53:
                KhanhNguyen9872.sendTextShort("Nhập số lần cần quy đổi", 30007);
                break;
            case 54:
                KhanhNguyen9872.sendTextShort("Nhập số lần cần quy đổi ", 30008);
                break;
            case 56:
                QuestManager.resetAllTasks();
                break;
            case 57:
                FlagChecks.checkPrimary();
                break;
            case 58:
                FlagChecks.checkSecondary();
                break;

            case 100:
                acceptDailyTask(playerId);
                break;
            case 101:
                completeDailyTask(playerId);
                break;
            case 102:
                // When slot 3 of the table is 0, the task is cancelled at once. Otherwise the
                // cancel is queued behind a yes/no prompt.
                if (getCcTable()[3] == 0) {
                    cancelDailyTask(playerId);
                    break;
                }
                queueAction(4, 277, playerId, "Bạn có muốn hủy nhiệm vụ danh vọng hay không?");
                break;
            case 103:
                exchangeReputation(playerId);
                break;
            case 104:
                sendMessage(playerId, buildBattleInfo());
                break;
            case 105:
                confirmUpgrade(playerId, false);
                break;
            case 106:
                confirmUpgrade(playerId, true);
                break;
            case 107:
                confirmBuyReputation(playerId);
                break;
            case 110:
                if (getCcTable()[0] > 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                KhanhNguyen9872.sendTextShort("Tên gia tộc", 12);
                break;
            case 111:
                ClanTerritory.enterTerritory();
                break;

            case kindOneHundredTwelve:
                // Cases 112 and 113 do nothing except send a message when slot 0 is 0.
                if (getCcTable()[0] == 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                offerItem(playerId, 870, "ấn tộc");
                break;
            case 113:
                if (getCcTable()[0] == 0) {
                    sendMessage(playerId, "Bạn đã có gia tộc đâu.");
                    break;
                }
                KhanhNguyen9872.sendTextShort("Nhập số lần đổi", 30012);
                break;
            case 114:
                queueAction(6, 275, playerId, "Bạn có muốn thăng cấp Ấn tộc với vật phẩm và giấy phép cần thiết không?");
                break;
            case 115:
                if (getCcTable()[0] <= 0) {
                    KhanhNguyen9872.disbandClan();
                    break;
                }
                queueAction(1, 273, playerId, "Bạn có chắc chắn muốn giải tán gia tộc?");
                break;

            case 120:
                acceptDailyTask2(playerId);
                break;
            case 121:
                abandonDailyTask(playerId);
                break;
            case 122:
                claimDailyReward(playerId);
                break;
            case 123:
                acceptHuntTask(playerId);
                break;
            case 124:
                abandonHuntTask(playerId);
                break;
            case 125:
                claimHuntReward(playerId);
                break;
            case 126:
                guideToTaskTarget(playerId);
                break;
            case 130:
            case 131:
                sendNumberedEntry(playerId);
                break;

            case 140:
                addPoints(playerId);
                break;
            case 141:
                spendPoints(playerId);
                break;
            case 142:
                KhanhNguyen9872.send((byte) -28, new byte[]{-82});
                break;

            case 150:
                openPanelA(playerId);
                break;
            case 151:
                Inventory.openPanel(36);
                break;
            case 152:
                ServerMessageHandler.refresh();
                break;

            case 160:
                refreshSelected();
                break;
            case 161:
            case 162:
                // 161 stores state 1 and 162 stores state 0.
                setFlagState(playerId, menuCode == 161 ? 1 : 0);
                break;
            case 163:
                openPanelB(playerId);
                break;
            case 164:
                openPanelC(playerId);
                break;
            case 165:
                openPanelD(1);
                break;
            case 166:
                openPanelD(2);
                break;

            case 170:
                // Accepting sends 171, and declining sends 174, which reopens the action menu.
                openConfirm(playerId, "Bạn có muốn nhận nhiệm vụ này.", new String[]{"Nhận", "Hủy"}, new int[]{171, 174});
                break;
            case 171:
                QuestManager.runQuestAction(1, playerId);
                break;
            case 172:
                QuestManager.runQuestAction(2, playerId);
                break;
            case 173:
                QuestManager.runQuestAction(3, playerId);
                break;
            case 174:
                // Set before the menu is shown so the reply to it is expected.
                awaitingReply = true;
                showActionMenu(playerId);
                break;
            case 175:
                QuestManager.runQuestAction(4, playerId);
                break;
            case 176:
                QuestManager.runQuestAction(5, playerId);
                break;
            case 177:
                QuestManager.runQuestAction(6, playerId);
                break;
            case 178:
                QuestManager.runQuestAction(7, playerId);
                break;

            case 181:
            case 182:
            case 183:
            case 184:
                // Codes 181 to 184 report items 1 to 4. The catch step is checked after the item
                // is recorded, so the new step is the one tested.
                QuestManager.onItemUsed(menuCode - 181 + 1);
                if (QuestManager.isCatchStep()) {
                    openServerMenu(playerId);
                }
                break;

            case 190:
                showServerMenu(playerId);
                break;
            case 191:
                KhanhNguyen9872.showServerInfo();
                break;
            case 192:
                KhanhNguyen9872.sendTextShort("Nhập ID MAP", 30001);
                break;
            case 193:
                KhanhNguyen9872.refreshState();
                KhanhNguyen9872.sendMessage("Đã lưu dữ liệu!");
                break;
            case 194:
                KhanhNguyen9872.reloadArea();
                break;
            case 195:
                KhanhNguyen9872.sendTextShort("Tìm người chơi", 30002);
                break;
            case 196:
                KhanhNguyen9872.sendTextShort("Nhập lệnh", 30003);
                break;
            case 197:
                toggleExpGain(playerId);
                break;
            case 198:
                KhanhNguyen9872.sendTextShort("Tên đăng nhập mới", 30004);
                break;
            case 199:
                KhanhNguyen9872.sendTextShort("Tên nhân vật mới", 30005);
                break;
            case 200:
                KhanhNguyen9872.sendTextShort("Tên clan mới", 30006);
                break;
            case 201:
                if (getCcTable()[0] <= 0) {
                    KhanhNguyen9872.disbandClan();
                    break;
                }
                queueAction(1, 273, playerId, "Bạn có chắc chắn muốn giải tán gia tộc?");
                break;
            case 202:
                KhanhNguyen9872.sendMessage("Máy chủ đang hoạt động ổn định.");
                break;

            case 203:
                showNewPlayerGuide();
                break;
            case 204:
                showSkillGuide();
                break;
            case 205:
                showPkGuide();
                break;
            case 206:
                showPartyGuide();
                break;
            case 207:
                showStoneGuide();
                break;
            case 208:
                showUpgradeGuide();
                break;
            case 209:
                showActivityGuide();
                break;

            case 210:
                showRankingMenu(playerId, true);
                break;
            case 211:
                showRankingMenu(playerId, false);
                break;
            case 212:
                showRankingList(true);
                break;
            case 213:
            case 215:
                KhanhNguyen9872.sendMessage("Phần thưởng sẽ sớm ra mắt!");
                break;
            case 214:
                showRankingList(false);
                break;
            case 216:
                openMenu(playerId, new String[]{"Xu hành trang"}, new int[]{217});
                break;
            case 217:
                openMenu(playerId, new String[]{"Mở 100tr (1.200 lượng)"}, new int[]{218});
                break;
            case 218:
                sendMessage(playerId, new StringBuffer().append("Giới hạn xu của bạn đã được tăng lên ").append(getCoinCapText()).toString());
                break;
            case 219:
                showGuideMenu(playerId);
                break;
            case 220:
                setOptionState(playerId, 0);
                break;
            case 221:
                setOptionState(playerId, 1);
                break;
            case 222:
                openMiniGame();
                break;
            case 223:
                KhanhNguyen9872.sendNamedPair("Rikudou", "Chiến trường là nơi hội tụ của 2 phe Nhẫn giả");
                break;
            case 224:
                // Each bracket leads to its own pair of codes: 225 gives 228/229, 226 gives
                // 230/231, 227 gives 232/233, and each pair is then sent as weekly or monthly.
                openMenu(playerId, new String[]{"Từ 30 đến 50", "Từ 70 đến 90", "Tất cả"}, new int[]{225, 226, 227});
                break;
            case 225:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{228, 229});
                break;
            case 226:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{230, 231});
                break;
            case 227:
                openMenu(playerId, new String[]{"Top Tuần", "Top Tháng"}, new int[]{232, 233});
                break;
            case 228:
                sendChatMessage("Từ 30 đến 50", "Top Tuần");
                break;
            case 229:
                sendChatMessage("Từ 30 đến 50", "Top Tháng");
                break;
            case 230:
                sendChatMessage("Từ 70 đến 90", "Top Tuần");
                break;
            case 231:
                sendChatMessage("Từ 70 đến 90", "Top Tháng");
                break;
            case 232:
                sendChatMessage("Tất cả", "Top Tuần");
                break;
            case 233:
                sendChatMessage("Tất cả", "Top Tháng");
                break;

            case 234:
                closeMiniGame(playerId);
                break;
            case 235:
                requireLevelCheck(playerId);
                break;
            case 236:
                showJoinMenu(playerId);
                break;
            case 237:
                leaveMiniGame(playerId);
                break;
            case 238:
            case 243:
                // 238 and 243 share this path. Every entry of menus 241 and 242 sends 243,
                // whichever label is picked.
                resetPending(playerId, null);
                break;

            case 239:
                openMenu(playerId, new String[]{"Thách đấu"}, new int[]{240});
                break;
            case 240:
                KhanhNguyen9872.sendTextShort("Nhập tên gia tộc đối thủ", 30009);
                break;
            case 241:
                // All three labels send the same code, so the option chosen is not passed on.
                openMenu(playerId, new String[]{"1 ngày", "3 ngày", "Hướng dẫn"}, new int[]{243, 243, 243});
                break;
            case 242:
                openMenu(playerId, new String[]{"Bí kíp 3 ngày", "Bí kíp 7 ngày", "Bí kíp 15 ngày"}, new int[]{243, 243, 243});
                break;
            case 244:
                showRefineGuide();
                break;
            case 245:
                handleSchoolFeature(playerId);
                break;
            case 246:
                notifySchoolLocked();
                break;
            case 247:
                notifySchoolLocked();
                break;
            case 248:
                resumeBattleState(playerId);
                break;
            case 249:
                KhanhNguyen9872.sendTextShort("Số tiền đặt cược", 30010);
                break;
            case 250:
                KhanhNguyen9872.sendTextShort("Nhập tên nhân vật", 30011);
                break;
            case 251:
                reloadData();
                break;
            case 252:
                showMatchResults();
                break;
            case 253:
                showTournamentMenu(playerId);
                break;
            case 254:
                startTournamentMatch();
                break;
            case 255:
                showDuelOpenError();
                break;
            case 256:
                // The flag is flipped before the text is picked, so the message describes the new
                // state.
                autoRefresh = !autoRefresh;
                KhanhNguyen9872.sendMessage(autoRefresh ? "Ninja tài năng đã mở cửa." : "Ninja tài năng đã đóng cửa.");
                break;
            case 257:
                startDuel();
                break;
            case 258:
                cancelDuel();
                break;
            case 259:
                inviteToDuel();
                break;
            case 260:
                showDuelList();
                break;
            case 261:
                showDuelResult();
                break;
            case 262:
                exitDuel(playerId);
                break;
            case 263:
                showGuide();
                break;
            case 264:
                queueAction(8, 276, playerId, "Bạn có muốn Hủy ấn không?");
                break;
            case 265:
                BossSpawn.broadcastStatus();
                break;

            case 266:
                EventCalendar.showEventStatus();
                break;
            case 267:
                showItemSourceMenu(playerId);
                break;
            case 268:
                announceBotState(playerId);
                break;
            case 269:
                KhanhNguyen9872.sendTextShort("ID item [SL] [nâng cấp] [hệ] [khóa] [hạn ngày]", 30014);
                break;
            case 281:
                KhanhNguyen9872.showPlayerInfo(lastIndex);
                break;
            case 282:
                KhanhNguyen9872.sendTextShort("Thời hạn (giờ), bỏ trống nếu vĩnh viễn", 30013);
                break;
            case 283:
                KhanhNguyen9872.warpToPlayerMap(lastIndex);
                break;
            case 284:
                QuestManager.checkTimeout();
                break;
            case 285:
                BattleManager.endCandyBattle();
                break;
            case 286:
            case 289:
                // Each pair of codes shares one handler. The first code of the pair (286, 287,
                // 288) passes 1 and the second (289, 290, 291) passes 0.
                openStartRound(menuCode == 286 ? 1 : 0);
                break;
            case 287:
            case 290:
                toggleAutoJoin(menuCode == 287 ? 1 : 0);
                break;
            case 288:
            case 291:
                sendRoundInfo(menuCode == 288 ? 1 : 0);
                break;
            case 292: {
                // The pending item is read and reset to -1 before use. It is therefore cleared
                // even if useItem throws, and a repeated code passes -1. Cases 293 and 294 do the
                // same with counts 2 and 3.
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.useItem(pending, 1);
                break;
            }
            case 293: {
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.useItem(pending, 2);
                break;
            }
            case 294: {
                int pending = BattleMenu.pendingItem;
                BattleMenu.pendingItem = -1;
                Inventory.useItem(pending, 3);
                break;
            }
            case 321:
                grantBonus(playerId, 0);
                break;
            case 322:
                grantBonus(playerId, 1);
                break;
            case 323:
                grantBonus(playerId, 2);
                break;
            case 324:
                // Paging state is reset before the first page is drawn, so the page starts from
                // zero and no slot is selected. Codes 325 to 327 then page onward from this state.
                countB = 0;
                lastSlot = -1;
                showCategoryPage(playerId);
                break;
            case 325:
            case 326:
            case 327:
                handlePagingButton(playerId, menuCode);
                break;
            case 350:
                openMenu(playerId, new String[]{"Tham gia"}, new int[]{351});
                break;
            case 351:
                KhanhNguyen9872.sendMessage("Ninja đệ nhất hiện chưa mở đăng ký.");
                break;
            case 352:
                // Each weapon sends one of 354 to 359, which the range check above catches first.
                openMenu(playerId, new String[]{"Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"}, new int[]{354, 355, 356, 357, 358, 359});
                break;
            case 512:
                SkillManager.resetPotentialPoints(playerId);
                break;
            case 513:
                SkillManager.resetSkillPoints(playerId);
                break;
        }
    }
}
