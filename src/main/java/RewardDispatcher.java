/**
 * Turns an item-use code into its effect: a timed buff, a move to another map, a random currency
 * grant, an experience grant, a task skip or a menu. dispatch routes each known code to a private
 * handler, and most handlers first read the slot's stack size through remainingCount, then act,
 * then consume the item. hasActiveBoost reads the same player effect data that applyTimedBuff
 * writes for code 248, which decides how the double boost behaves. Unknown codes make dispatch
 * return false.
 */
final class RewardDispatcher {
    private static final int villageJoinCode = 490;
    private static final int hourlyBoostCodeA = 539;
    private static final int hourlyBoostCodeB = 540;
    private static final int legendJoinCode = 833;
    private static final int fusionMenuCodeA = 890;
    private static final int fusionMenuCodeB = 891;
    private static final int fusionMenuCodeC = 892;
    private static final int doubleBoostCode = 546;
    private static final int rewardTierLow = 549;
    private static final int rewardTierMid = 550;
    private static final int rewardTierHigh = 551;
    private static final int skipTaskCode = 663;
    private static final int taskResetCode = 572;
    private static final int goldPercentCode = 28;
    private static final int timedBuffCode = 248;
    private static final long ONE_HOUR_MS = 3600000L;
    private static final long TEN_MINUTES_MS = 600000L;
    
    private RewardDispatcher() {
    }

    /**
     * Returns false only for an unlisted code. Every handler returns true, even when an empty slot
     * means nothing was applied. Code 248 passes itself as the effect value, while the two hourly
     * codes pass 0, so only effect 22 from code 248 carries the 248 value that hasActiveBoost
     * looks for.
     */
    static boolean dispatch(int itemIndex, int code) throws Exception {
        switch (code) {
            case timedBuffCode:
                return applyTimedBuff(itemIndex, 22, 18000000L, 2, timedBuffCode);
            case hourlyBoostCodeA:
                return applyTimedBuff(itemIndex, 32, ONE_HOUR_MS, 3, 0);
            case hourlyBoostCodeB:
                return applyTimedBuff(itemIndex, 33, ONE_HOUR_MS, 4, 0);
            case villageJoinCode:
                return joinVillage(itemIndex);
            case legendJoinCode:
                return joinLegendVillage(itemIndex);
            // The menu receives the code itself. Neither this branch nor the auto-pickup branch
            // consumes the item here.
            case fusionMenuCodeA:
            case fusionMenuCodeB:
            case fusionMenuCodeC:
                BattleMenu.openFusionMenu(code);
                return true;
            case doubleBoostCode:
                return applyDoubleBoost(itemIndex);
            case rewardTierLow:
                return grantRandomReward(itemIndex, 20000, 100000);
            case rewardTierMid:
                return grantRandomReward(itemIndex, 100000, 500000);
            case rewardTierHigh:
                return grantRandomReward(itemIndex, 500000, 2000000);
            case taskResetCode:
                BattleMenu.openAutoPickupMenu();
                return true;
            case skipTaskCode:
                // No slot check is made in this branch. The current task is retried, the player is
                // told, and one item is consumed.
                QuestManager.retryCurrent();
                KhanhNguyen9872.sendMessage("Đã bỏ qua nhiệm vụ hiện tại của bạn");
                Inventory.consumeItem(itemIndex, 1);
                return true;
            case goldPercentCode:
                return giveGoldPercent(itemIndex);
            case 275:
                return applyTimedBoost(itemIndex, 24, 500);
            case 276:
                return applyTimedBoost(itemIndex, 25, 500);
            case 277:
                return applyTimedBoost(itemIndex, 26, 100);
            case 278:
                return applyTimedBoost(itemIndex, 27, 1000);
            default:
                return false;
        }
    }
    
    private static boolean grantRandomReward(int itemIndex, int min, int max) throws Exception {
        // The +1 lets max itself be drawn when nextRandom returns values below its bound. For the
        // low tier the bound is 80001, giving 20000 to 100000.
        int amount = min + KhanhNguyen9872.nextRandom(max - min + 1);
        CurrencyWallet.addAmountB(amount);
        // The amount is announced with dot grouping before the item is consumed.
        KhanhNguyen9872.sendCommand(new StringBuffer("Bạn nhận được ").append(formatThousands((long) amount)).append(" yên").toString());
        Inventory.consumeItem(itemIndex, 1);
        return true;
    }
    
    // Groups digits in threes separated by '.', e.g. 1234567 -> "1.234.567".
    private static String formatThousands(long value) {
        String text = String.valueOf(value);
        // Sized for the digits plus one separator per full group of three.
        StringBuffer buffer = new StringBuffer(text.length() + text.length() / 3);
        
        for (int index = 0; index < text.length(); ++index) {
            // A dot goes before each position that has a multiple of three digits left. For 12345
            // (length 5) that happens only at index 2, giving "12.345".
            if (index > 0 && (text.length() - index) % 3 == 0) {
                buffer.append('.');
            }
            buffer.append(text.charAt(index));
        }
        
        return buffer.toString();
    }
    
    private static boolean applyTimedBuff(int itemIndex, int effectId, long duration, int kind, int value) throws Exception {
        // The whole stack is used up at once, but the duration is extended only once.
        int count = remainingCount(itemIndex);
        
        // An empty or out-of-range slot skips the effect and leaves the inventory unchanged.
        if (count <= 0) {
            return true;
        }
        
        EffectManager.extendEffect(effectId, duration, kind, value);
        Inventory.consumeItem(itemIndex, count);
        return true;
    }
    
    private static boolean applyTimedBoost(int itemIndex, int effectId, int value) throws Exception {
        if (remainingCount(itemIndex) <= 0) {
            return true;
        }
        
        // Unlike applyTimedBuff, this sets a fixed ten-minute effect and consumes a single item.
        EffectManager.setEffect(effectId, TEN_MINUTES_MS, value);
        Inventory.consumeItem(itemIndex, 1);
        return true;
    }
    
    private static boolean joinVillage(int itemIndex) throws Exception {
        int currentMapId = KhanhNguyen9872.currentPlayer().mapId;
        
        // When the player is already on one of these maps, only a notice is sent and the item is
        // kept.
        if (currentMapId == 134 || currentMapId == 135 || currentMapId == 136 || currentMapId == 137 || currentMapId == 138) {
            KhanhNguyen9872.sendCommand("Bạn đang trong làng cổ.");
            return true;
        }
        
        int count = remainingCount(itemIndex);
        
        if (count <= 0) {
            return true;
        }
        
        // Moves the player to map 138 at the given coordinates, then consumes the full stack.
        KhanhNguyen9872.switchMap(138, 109, 408);
        Inventory.consumeItem(itemIndex, count);
        return true;
    }
    
    private static boolean joinLegendVillage(int itemIndex) throws Exception {
        int currentMapId = KhanhNguyen9872.currentPlayer().mapId;
        
        // Same pattern as joinVillage, with its own map set and destination 162.
        if (currentMapId == 162 || currentMapId == 163 || currentMapId == 164 || currentMapId == 165) {
            KhanhNguyen9872.sendCommand("Bạn đang trong làng truyền thuyết.");
            return true;
        }
        
        int count = remainingCount(itemIndex);
        
        if (count <= 0) {
            return true;
        }
        
        KhanhNguyen9872.switchMap(162, 171, 408);
        Inventory.consumeItem(itemIndex, count);
        return true;
    }
    
    private static boolean giveGoldPercent(int itemIndex) throws Exception {
        if (remainingCount(itemIndex) <= 0) {
            return true;
        }
        
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        // Takes 10 percent of the experience value for the current level, multiplying before
        // dividing. For 95 this gives 950 / 100 = 9. Any value below 10 rounds to 0, which the
        // clamp below raises to 1.
        long reward = KhanhNguyen9872.getExpAtLevel(character.level) * 10L / 100L;
        
        if (reward < 1L) {
            reward = 1L;
        }
        
        KhanhNguyen9872.delayedSave(reward);
        Inventory.consumeItem(itemIndex, 1);
        return true;
    }
    
    private static boolean applyDoubleBoost(int itemIndex) throws Exception {
        if (remainingCount(itemIndex) <= 0) {
            return true;
        }
        
        // When an hourly boost is active, effect 33 is set for two hours. Otherwise effect 22 is
        // set for two hours, tagged with value 546.
        if (hasActiveBoost()) {
            EffectManager.setEffect(33, 7200000L, 4);
        } else {
            EffectManager.setEffectWithValues(22, 7200000L, 2, doubleBoostCode);
        }
        
        Inventory.consumeItem(itemIndex, 1);
        return true;
    }
    
    private static boolean hasActiveBoost() {
        // Effects 32 and 33 are the ones applied by the two hourly boost codes.
        if (EffectManager.hasEffect(32) || EffectManager.hasEffect(33)) {
            return true;
        }
        
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        long now = System.currentTimeMillis();
        
        // Effect ids are matched on their low 8 bits. Only an unexpired effect 22 whose value is
        // 248 counts, which is what code 248 applies. This scan assumes effectEnds and
        // effectValues are at least as long as effectIds.
        for (int index = 0; index < character.effectIds.length; ++index) {
            if ((character.effectIds[index] & 255) == 22 && character.effectEnds[index] > now && character.effectValues[index] == 248) {
                return true;
            }
        }
        
        return false;
    }
    
    // Stack size of the given slot, or 0 if the index is out of range or the slot is empty.
    private static int remainingCount(int itemIndex) {
        KhanhNguyen9872.Character character = KhanhNguyen9872.currentPlayer();
        
        // A negative item id marks an empty slot. The bounds check uses itemCounts' length, so
        // itemIds must be at least that long.
        if (itemIndex < 0 || itemIndex >= character.itemCounts.length || character.itemIds[itemIndex] < 0) {
            return 0;
        }
        
        // Keeps only the low 16 bits, so a stored -1 reads as 65535.
        return character.itemCounts[itemIndex] & '\uffff';
    }
}
