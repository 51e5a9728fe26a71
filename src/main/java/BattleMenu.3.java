import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class BattleMenu {
    //<editor-fold defaultstate="collapsed" desc="constants">
    private static final int ACTION_HUNDRED_ONE = 101;
    static final int ACTION_NONE = 0;
    static final int kindOne = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_THREE = 3;
    static final int MODE_SHOP = 6;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_GUILD = 14;
    static final int ACTION_TOURNAMENT = 15;
    static final int ACTION_RANKING = 16;
    static final int ACTION_THIRTYTWO = 32;
    static final int ACTION_CHALLENGE = 33;
    static final int ACTION_THIRTY_FOUR = 34;
    static final int ACTION_BETTING = 35;
    static final int SCREEN_DUEL_ARENA = 36;
    static final int MODE_CONFIRM = 37;
    static final int MODE_CANCEL = 38;
    static final int MODE_RETRY = 39;
    static final int MODE_CLOSE = 40;
    static final int ACTION_FORTY_ONE = 41;
    static final int ACTION_EIGHTYFOUR = 84;
    static final int ACTION_HUNDREDTHREE = 103;
    static final int ACTION_ARENA = 104;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="static fields">
    private static boolean autoRefresh = true;
    private static long lastDuelTick;
    private static long lastBetTick;
    private static long nextDueC;
    private static long nextDueD;
    private static boolean betActive;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="methods">
    private static void showDuelOpenError() throws Exception {
        if (autoRefresh) {
            saveCurrentState();
            KhanhNguyen9872.switchMap(161, 360, 384);
        } else
            KhanhNguyen9872.sendMessage("Ninja tài năng chưa mở cửa hoặc đã kết thúc.");
    }

    private static void showDuelMenu(int menuId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        boolean duelFinished = ccTable[85] != 0;
        int size = 3;
        if (player.duelRegistered && !player.duelStarted && !duelFinished) ++size;
        if (player.duelStarted || player.duelRegistered) ++size;
        if (player.duelRegistered && !player.duelStarted && !duelFinished) ++size;

        String[] menuItems = new String[size];
        int[] actionIds = new int[size];
        int i = 0;

        if (player.duelRegistered && !player.duelStarted && !duelFinished) {
            menuItems[i] = "Bắt đầu";
            actionIds[i] = 257;
            ++i;
        }

        if (player.duelStarted || player.duelRegistered) {
            menuItems[i] = "Hủy trận";
            actionIds[i] = 258;
            ++i;
        }

        if (player.duelRegistered && !player.duelStarted && !duelFinished) {
            menuItems[i] = "Mời";
            actionIds[i] = 259;
            ++i;
        }

        menuItems[i] = "DS thi đấu";
        actionIds[i] = 260;
        ++i;
        menuItems[i] = "Kết quả";
        actionIds[i] = 261;
        ++i;
        menuItems[i] = "Rời khỏi nơi này";
        actionIds[i] = 262;

        openMenu(menuId, menuItems, actionIds);
    }

    private static void startDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        if (!player.duelPresent || !player.duelRegistered || opponentId <= 0) {
            KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            return;
        }

        if(!BossSaveStore.prepareOpponent(opponentId)){
            KhanhNguyen9872.sendMessage("Chưa có người chơi nào tham gia thi đấu");
            return;
        }
        player.duelStarted = true;
        ccTable[85] = 0;
        ccTable[82] = Math.max(1, SkillManager.getMaxHp(player));
        ccTable[83] = BossSaveStore.getOpponentHp(opponentId);
        ccTable[84] = 0;
        lastDuelTick = System.currentTimeMillis();
        KhanhNguyen9872.switchMap(161, 260, 288);
        BossSaveStore.placeOpponent(opponentId, 510, 288);
        KhanhNguyen9872.sendCommand(new StringBuffer("Trận thi đấu giữa ").append(player.name.toUpperCase()).append(" và ").append(BossSaveStore.getOpponentName(opponentId).toUpperCase()).append(" chính thức bắt đầu, hãy cùng đón xem ai sẽ là đội chiến thắng").toString());
        resetClientState();
    }

    private static void cancelDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.duelStarted && !player.duelRegistered) {
            KhanhNguyen9872.sendMessage("Trận đấu chưa bắt đầu");
            return;
        }
        resetDuelState();
        KhanhNguyen9872.sendCommand("Trận đấu đã bị hủy vì một số lý do nhất định");
    }

    private static void inviteToDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.duelRegistered || player.duelStarted) return;
        int opponentId = getCcTable()[80];
        if (opponentId > 0 && player.duelPresent) {
            BossSaveStore.prepareOpponent(opponentId);
            KhanhNguyen9872.sendCommand(new StringBuffer("Đã mời ").append(player.name).append(", ").append(BossSaveStore.getOpponentName(opponentId)).append(" vào trận đấu").toString());
        }
    }

    private static void showDuelList() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        String content;
        if (!player.duelRegistered || opponentId <= 0) {
            content = "Hiện chưa có cặp thi đấu nào";
        } else {
            content = ">>> " + player.name + " <<<\n- " + player.name + " (" + player.level + ") - " + (player.duelPresent ? "Có mặt" : "Vắng mặt") + "\n\n______________\n\n>>> " + BossSaveStore.getOpponentName(opponentId) + " <<<\n- " + BossSaveStore.getOpponentName(opponentId) + " (" + BossSaveStore.getOpponentLevel(opponentId) + ") - " + (ccTable[85] == 0 ? "Có mặt" : "Vắng mặt") + "\n";
        }
        KhanhNguyen9872.sendNamedPair("DS Thi Đấu", content);
    }

    private static void showDuelResult() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        String opponentName = BossSaveStore.getOpponentName(ccTable[80]);
        String resultText = "";
        if (ccTable[85] == 1 && opponentName.length() > 0) {
            resultText = new StringBuffer().append(resultText).append("- Phe ").append(player.name.toUpperCase()).append(" thắng phe ").append(opponentName.toUpperCase()).append("\n").toString();
        } else if (ccTable[85] == 2 && opponentName.length() > 0) {
            resultText = new StringBuffer().append(resultText).append("- Phe ").append(opponentName.toUpperCase()).append(" thắng phe ").append(player.name.toUpperCase()).append("\n").toString();
        }
        if (ccTable[13] > 0)
            resultText = new StringBuffer().append(resultText).append("- ").append(player.name).append(" thắng ").append(ccTable[13]).append(" trận\n").toString();
        if (ccTable[86] > 0)
            resultText = new StringBuffer().append(resultText).append("- ").append(player.name).append(" thua ").append(ccTable[86]).append(" trận\n").toString();
        KhanhNguyen9872.sendNamedPair("Kết Quả", resultText);
    }

    private static void exitDuel(int menuId) throws Exception {
        resetDuelState();
        resumeBattleState(menuId);
    }

    private static void startBetDuel() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[87];
        int bet = player.betAmount;
        if (!player.betDuelActive || opponentId <= 0 || bet < 1000 || bet > 100000 || !CurrencyWallet.canAfford(bet, 0L, 0L)) {
            if (!CurrencyWallet.canAfford(bet, 0L, 0L))
                KhanhNguyen9872.sendMessage("Không đủ xu.");
            return;
        }
        if(!BossSaveStore.prepareBetOpponent(opponentId)){
           return;
        }
        if (!CurrencyWallet.spend(bet, 0L, 0L)) {
            BossSaveStore.releaseOpponent(opponentId);
            KhanhNguyen9872.sendMessage("Không đủ xu.");
            return;
        }
        betActive = true;
        ccTable[88] = Math.max(1, SkillManager.getMaxHp(player));
        ccTable[89] = BossSaveStore.getOpponentHp(opponentId);
        ccTable[90] = 0;
        ccTable[91] = 0;
        long now = System.currentTimeMillis();
        lastBetTick = now;
        nextDueC = 0L;
        // the bet duel ends in a draw after ten minutes
        nextDueD = now + 10 * 60 * 1000L;
        BattleManager.startBattle(KhanhNguyen9872.getCurrentIndex(), player.name, BossSaveStore.getOpponentName(opponentId), opponentId, nextDueD);
        KhanhNguyen9872.switchMap(160, 205, 264);
        BossSaveStore.placeOpponent(opponentId, 565, 264);
        KhanhNguyen9872.sendCommand("Trận đấu bắt đầu.");
        KhanhNguyen9872.sendTradeLimit(10 * 60);
        CurrencyWallet.sendWalletState();
        resetClientState();
    }

    private static void endBetDuel(boolean alsoClearTarget) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[87];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.betDuelActive = false;
        ccTable[88] = 0;
        ccTable[89] = 0;
        ccTable[90] = 0;
        ccTable[91] = 0;
        if (alsoClearTarget) ccTable[87] = 0;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        player.betAmount = 0;
        BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
    }

    private static void resetDuelState() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        int opponentId = ccTable[80];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.duelStarted = false;
        player.duelRegistered = false;
        player.duelPresent = false;
        ccTable[80] = 0;
        ccTable[81] = 0;
        ccTable[82] = 0;
        ccTable[83] = 0;
        ccTable[84] = 0;
        ccTable[85] = 0;
        lastDuelTick = 0L;
        resetClientState();
    }

    static boolean handleDuelTap(int packetId, int hp) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (player.duelStarted && ccTable[85] == 0 && ccTable[80] == packetId && player.mapId == 161) {
            if(BossSaveStore.dodges(packetId, ccTable[84])){
                ccTable[84]++;
                sendDuelHit(packetId, ccTable[83], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }
            applyDuelHit(packetId, hp);
            return true;
        } else if (player.betDuelActive && ccTable[91] == 0 && ccTable[87] == packetId && player.mapId == 160) {
            if (BossSaveStore.dodges(packetId, ccTable[90])){
                ccTable[90]++;
                sendDuelHit(packetId, ccTable[89], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }

            applyBetHit(packetId, hp);
            return true;
        } else if (ccTable[97] == 0 && ccTable[93] == packetId && player.mapId == 129) {
            if(BossSaveStore.dodges(packetId, ccTable[96])){
                ccTable[96]++;
                sendDuelHit(packetId, ccTable[95], 0);
                KhanhNguyen9872.markDirty();
                return true;
            }
            applyThirdHit(packetId, hp);
            return true;
        } else {
            return false;
        }
    }

    private static void applyDuelHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[83] - hp;
        if (stock < 0) stock = 0;
        ccTable[83] = stock;
        ccTable[84]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            finishDuelRound(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void applyBetHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[89] - hp;
        if (stock < 0) stock = 0;
        ccTable[89] = stock;
        ccTable[90]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            finishBetRound(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void applyThirdHit(int packetId, int hp) throws Exception {
        int[] ccTable = getCcTable();
        hp = Math.max(1, hp);
        int stock = ccTable[95] - hp;
        if (stock < 0) stock = 0;
        ccTable[95] = stock;
        ccTable[96]++;
        sendDuelHit(packetId, stock, hp);
        if (stock <= 0)
            announceBattleResult(true);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void sendDuelHit(int packetId, int remainingRaw, int dealt) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(20);
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(packetId);
        out.writeInt(Math.max(0, remainingRaw));
        out.writeInt(dealt);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        KhanhNguyen9872.enqueuePacket((byte) 62, buffer.toByteArray());
        if (remainingRaw <= 0) {
            // the opponent is down: send the removal packet as well
            ByteArrayOutputStream buffer2 = new ByteArrayOutputStream(4);
            DataOutputStream out2 = new DataOutputStream(buffer2);
            out2.writeInt(packetId);
            out2.flush();
            KhanhNguyen9872.enqueuePacket((byte) 0, buffer2.toByteArray());
        }
    }

    private static void finishDuelRound(boolean playerWon) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[85] != 0) return;
        int opponentId = ccTable[80];
        ccTable[85] = playerWon ? 1 : 2;
        player.duelStarted = true;
        if (playerWon) {
            ccTable[13]++;
            player.duelWins++;
        } else {
            ccTable[86]++;
        }
        BossSaveStore.releaseOpponent(opponentId);
        String winner = playerWon ? player.name.toUpperCase() : BossSaveStore.getOpponentName(opponentId).toUpperCase();
        String loser = playerWon ? BossSaveStore.getOpponentName(opponentId).toUpperCase() : player.name.toUpperCase();
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(winner).append(" đã giành chiến thắng trước phe ").append(loser).toString());
        resetClientState();
    }

    private static void finishBetRound(boolean playerWon) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[91] != 0) return;
        int opponentId = ccTable[87];
        ccTable[91] = playerWon ? 1 : 2;
        if (playerWon) ccTable[12]++;
        else ccTable[92]++;
        if (playerWon && betActive) {
            CurrencyWallet.addCoins(duelReward(player.betAmount));
            CurrencyWallet.sendWalletState();
        }
        betActive = false;
        BossSaveStore.releaseOpponent(opponentId);
        String winner = playerWon ? player.name : BossSaveStore.getOpponentName(opponentId);
        String loser = playerWon ? BossSaveStore.getOpponentName(opponentId) : player.name;
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(winner).append(" đã dành chiến thắng trước phe ").append(loser).toString());
        nextDueC = System.currentTimeMillis();
        nextDueD = 0L;
        BattleManager.onBattleReady(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static int duelReward(int bet) {
        if (bet <= 0) return 0;
        int doubled = bet * 2;
        return doubled - (int) (doubled * 1L / 100L);
    }

    static int drawReward(int bet) {
        if (bet <= 0) return 0;
        int doubled = bet * 2;
        int afterFee = doubled - doubled * 10 / 100;
        return afterFee / 2;
    }

    private static void finishDrawRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (ccTable[91] != 0) return;
        int opponentId = ccTable[87];
        ccTable[91] = 3;
        if (betActive) {
            CurrencyWallet.addCoins(drawReward(player.betAmount));
            CurrencyWallet.sendWalletState();
        }
        betActive = false;
        BossSaveStore.releaseOpponent(opponentId);
        KhanhNguyen9872.sendCommand(new StringBuffer("Phe ").append(player.name).append(" với phe ").append(BossSaveStore.getOpponentName(opponentId)).append(" hòa").toString());
        nextDueC = System.currentTimeMillis();
        nextDueD = 0L;
        BattleManager.onBattleReady(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static void cancelBet() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.betDuelActive) return;
        int[] ccTable = getCcTable();
        if (ccTable[91] == 0) finishBetRound(false);
        int opponentId = ccTable[87];
        if (opponentId > 0) BossSaveStore.releaseOpponent(opponentId);
        player.betDuelActive = false;
        player.betAmount = 0;
        ccTable[88] = 0;
        ccTable[89] = 0;
        ccTable[90] = 0;
        lastBetTick = 0L;
        nextDueC = 0L;
        nextDueD = 0L;
        betActive = false;
        BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
        resetClientState();
    }

    static void tickDuel() {
        try {
            tickTimers();
            tickDuelRound();
            tickBetRound();
            updateBattle();
            checkPendingDuels();
        } catch (Exception ex) {
        }
    }

    private static long lastPendingCheck;

    private static void checkPendingDuels() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (!player.timedEffectActive) return;
        long now = System.currentTimeMillis();
        if (now - lastPendingCheck < 5000L) return;
        lastPendingCheck = now;
        int i;
        // the effect stays on while any held item 572 has no or a future expiry time
        for (i = 0; i < player.itemIds.length; ++i) {
            if ((player.itemIds[i] & 0xFFFF) != 0x23C) continue;
            if ((player.itemCounts[i] & 0xFFFF) == 0) continue;
            long deadline = player.itemExpiry[i];
            if (deadline <= 0L || deadline > now) return;
        }
        player.timedEffectActive = false;
        setTimedEffect(false, player.timedEffectValue);
    }

    private static void tickDuelRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (!player.duelStarted || ccTable[85] != 0 || player.mapId != 161) return;
        int opponentId = ccTable[80];
        if (opponentId <= 0) {
            finishDuelRound(false);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastDuelTick < 500L) return;
        lastDuelTick = now;
        applyDuelHit(opponentId, Math.max(1, SkillManager.getAttack(player) / 4));
        if (ccTable[85] != 0) return;
        int npcHit = BossSaveStore.opponentAttack(opponentId, ccTable[84], now);
        if (npcHit < 0) return;
        int myHp = ccTable[82] - npcHit;
        if (myHp < 0) myHp = 0;
        ccTable[82] = myHp;
        ccTable[84]++;
        if (myHp <= 0)
            finishDuelRound(false);
        else
            KhanhNguyen9872.markDirty();
    }

    private static void tickBetRound() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] ccTable = getCcTable();
        if (!player.betDuelActive) return;
        int opponentId = ccTable[87];
        if (opponentId <= 0) return;
        long now = System.currentTimeMillis();
        if (ccTable[91] != 0) {
            // five seconds after the result, send the player back
            if (nextDueC > 0L && now - nextDueC >= 5000L) {
                BossSaveStore.releaseOpponent(opponentId);
                player.betDuelActive = false;
                ccTable[88] = 0;
                ccTable[89] = 0;
                ccTable[90] = 0;
                int returnMapId = player.returnMapId;
                if (returnMapId < 0 || returnMapId == 110 || returnMapId == 160 || returnMapId == 161) {
                    returnMapId = player.homeMapId;
                }
                player.betAmount = 0;
                betActive = false;
                nextDueD = 0L;
                BattleManager.onBattleEnd(KhanhNguyen9872.getCurrentIndex());
                KhanhNguyen9872.switchMap(returnMapId, player.returnX, player.returnY);
                resetClientState();
            }
            return;
        }
        if (nextDueD > 0L && now >= nextDueD) {
            finishDrawRound();
            return;
        }
        if (player.mapId != 160) return;
        if (now - lastBetTick < 500L) return;
        lastBetTick = now;
        applyBetHit(opponentId, Math.max(1, SkillManager.getAttack(player) / 4));
        if (ccTable[91] != 0) return;
        int npcHit = BossSaveStore.opponentAttack(opponentId, ccTable[90], now);
        if (npcHit < 0) return;
        int myHp = ccTable[88] - npcHit;
        if (myHp < 0) myHp = 0;
        ccTable[88] = myHp;
        ccTable[90]++;
        if (myHp <= 0)
            finishBetRound(false);
        else
            KhanhNguyen9872.markDirty();
    }

    //</editor-fold>
}
