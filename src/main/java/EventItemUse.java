/**
 * Handles using an item from the bag. useItem first offers the item to NoelEvent, HalloweenEvent
 * or GhostMonthEvent when EventCalendar's cached state says that event is running, then falls
 * through to a switch over item ids handled here. Those paths check the required seasonal or Noel
 * event and bag space through QuestManager, and most call delayedSave with an amount. They may
 * grant a reward found by DropManager key through LunarNewYearEvent, and consume through
 * Inventory. useItem returns false only for ids nobody claims; once an id matches here, every path
 * returns true even when it refuses, so true means handled, not used up.
 */
final class EventItemUse {

    /**
     * SEA_GAME_C and SEA_GAME_E are absent from useItem's switch and are only consumed as partners
     * of B and D.
     */
    private static final int ITEM_CHOCOLATE_CAKE = 392;
    private static final int ITEM_GREEN_BAMBOO_TIER1 = 592;
    private static final int ITEM_YELLOW_BAMBOO_TIER1 = 593;
    private static final int ITEM_NOEL_BOSS_SUMMON = 743;
    private static final int ITEM_SEA_GAME_A = 783;
    private static final int ITEM_GOLD_CUP_A = 784;
    private static final int ITEM_GOLD_CUP_B = 785;
    private static final int ITEM_GREEN_BAMBOO_TIER2 = 857;
    private static final int ITEM_YELLOW_BAMBOO_TIER2 = 858;
    private static final int ITEM_SEA_GAME_B = 865;
    private static final int ITEM_SEA_GAME_C = 866;
    private static final int ITEM_SEA_GAME_D = 867;
    private static final int ITEM_SEA_GAME_E = 868;
    private static final int ITEM_SEA_GAME_F = 869;
    /**
     * Multiplies the bamboo base cost, so 3000000 becomes 30000000 and 5000000 becomes 50000000 in
     * delayedSave.
     */
    private static final int BASE_REWARD_COUNT = 10;
    /**
     * 10 * 86400000 ms, ten days.
     */
    private static final long TEN_DAYS_MS = 864000000L;

    private EventItemUse() {
    }

    /**
     * A module handler only gets the item while its event is current; if it returns false, the
     * switch below still runs.
     */
    static boolean useItem(int bagIndex, int itemId) throws Exception {
        if (EventCalendar.isEvent2Active() && NoelEvent.useItem(bagIndex, itemId)) {
            return true;
        }
        if (EventCalendar.isEvent3Active() && HalloweenEvent.useItem(bagIndex, itemId)) {
            return true;
        }
        if (EventCalendar.isEvent4Active() && GhostMonthEvent.useItem(bagIndex, itemId)) {
            return true;
        }
        switch (itemId) {
            case ITEM_NOEL_BOSS_SUMMON:
                return useNoelBossItem(bagIndex);
            case ITEM_CHOCOLATE_CAKE:
                return useChocolateCake(bagIndex);
            case ITEM_GREEN_BAMBOO_TIER1:
            case ITEM_GREEN_BAMBOO_TIER2:
                return useBambooItem(bagIndex, itemId, 3000000L, "TRE_XANH_TRAM_DOT");
            case ITEM_YELLOW_BAMBOO_TIER1:
            case ITEM_YELLOW_BAMBOO_TIER2:
                return useBambooItem(bagIndex, itemId, 5000000L, "TRE_VANG_TRAM_DOT");
            case ITEM_SEA_GAME_A:
            case ITEM_SEA_GAME_B:
            case ITEM_SEA_GAME_D:
            case ITEM_SEA_GAME_F:
                return useSeaGameItem(itemId);
            case ITEM_GOLD_CUP_A:
            case ITEM_GOLD_CUP_B:
                return useCupItem(bagIndex, itemId);
            default:
                return false;
        }
    }

    /**
     * Refusals are checked in order: wrong event, blocked location, then the position check. One
     * item at bagIndex is consumed only after all three pass.
     */
    private static boolean useNoelBossItem(int bagIndex) throws Exception {
        if (!EventCalendar.isEvent2Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm chỉ được sử dụng ở sự kiện Noel.");
            return true;
        }
        if (isNoelBossBlocked()) {
            KhanhNguyen9872.sendCommand("Không thể triệu hồi ở đây.");
            return true;
        }
        if (!KhanhNguyen9872.sendPositionCheck((short) KhanhNguyen9872.getPosX(), (short) KhanhNguyen9872.getPosY())) {
            KhanhNguyen9872.sendCommand("Vui lòng tiêu diệt Bosss vua tuần lộc kia trước.");
            return true;
        }
        Inventory.consumeAt(bagIndex, 1);
        return true;
    }

    /**
     * True for version majors 2, 3 and 4 and for slot values 111, 129, 130 to 133, 149, 160 and
     * 161.
     */
    private static boolean isNoelBossBlocked() {
        int versionMajor = KhanhNguyen9872.getVersionMajor();
        int slotValue = KhanhNguyen9872.getSlot();
        if (versionMajor == 2 || versionMajor == 3 || versionMajor == 4 || slotValue == 111 || slotValue == 129
            || slotValue == 149 || slotValue == 160 || slotValue == 161 || (slotValue >= 130 && slotValue <= 133)) {
            return true;
        }
        return false;
    }

    private static boolean useChocolateCake(int bagIndex) throws Exception {
        if (!EventCalendar.isSeasonalEvent10Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện 8/3.");
            return true;
        }
        if (!hasBagSpace()) {
            return true;
        }
        KhanhNguyen9872.delayedSave(50000000L);
        // The reward depends on tryGrantItem's coin flip, but the cake is consumed on the next
        // line either way.
        tryGrantItem("BANH_KHUC_CAY_CHOCOLATE");
        Inventory.consumeAt(bagIndex, 1);
        return true;
    }

    private static boolean useBambooItem(int bagIndex, int itemId, long baseCost, String itemKey) throws Exception {
        if (!EventCalendar.isSeasonalEvent11Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện giỗ tổ hùng vương.");
            return true;
        }
        if (!hasBagSpace()) {
            return true;
        }
        KhanhNguyen9872.delayedSave(baseCost * BASE_REWARD_COUNT);
        tryGrantItem(itemKey);
        Inventory.consumeAt(bagIndex, 1);
        return true;
    }

    /**
     * A and F need only one of themselves and use the yellow key; B needs 7 of C and D needs 10 of
     * E, and both use the green key.
     */
    private static boolean useSeaGameItem(int itemId) throws Exception {
        if (!EventCalendar.isSeasonalEvent12Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện SeaGame.");
            return true;
        }
        int pairId = -1;
        int pairCount = 0;
        String itemKey = "TRE_VANG_TRAM_DOT";
        if (itemId == ITEM_SEA_GAME_B) {
            pairId = ITEM_SEA_GAME_C;
            pairCount = 7;
            itemKey = "TRE_XANH_TRAM_DOT";
        } else if (itemId == ITEM_SEA_GAME_D) {
            pairId = ITEM_SEA_GAME_E;
            pairCount = 10;
            itemKey = "TRE_XANH_TRAM_DOT";
        }
        // All counts are checked before anything is consumed, so a missing partner leaves the main
        // item in the bag.
        if (!Inventory.hasItem(itemId, 1)) {
            KhanhNguyen9872.sendCommand(new StringBuffer().append("Không đủ ").append(Inventory.getItemName(itemId)).toString());
            return true;
        }
        if (pairId >= 0 && !Inventory.hasItem(pairId, pairCount)) {
            KhanhNguyen9872.sendCommand(new StringBuffer().append("Không đủ ").append(Inventory.getItemName(pairId)).toString());
            return true;
        }
        if (!hasBagSpace()) {
            return true;
        }
        // Consumes by item id rather than by bag slot, since this path is not given bagIndex.
        if (!Inventory.consume(itemId, 1)) {
            return true;
        }
        if (pairId >= 0 && !Inventory.consume(pairId, pairCount)) {
            return true;
        }
        KhanhNguyen9872.delayedSave(50000000L);
        // Grants without tryGrantItem's coin flip, and the result is ignored.
        isItemOwned(itemKey);
        return true;
    }

    /**
     * Bag space is checked before the event, so a full bag gets the space message even outside
     * SeaGame.
     */
    private static boolean useCupItem(int bagIndex, int itemId) throws Exception {
        if (!hasBagSpace()) {
            return true;
        }
        if (!EventCalendar.isSeasonalEvent12Active()) {
            KhanhNguyen9872.sendCommand("Vật phẩm này chỉ sử dụng được trong sự kiện SeaGame.");
            return true;
        }
        // A negative index means no reward row for this key; the player is told, and nothing is
        // consumed.
        int cupIndex = DropManager.lookupRoll("CUP_VANG");
        if (cupIndex < 0) {
            return notifyRewardLocked(itemId);
        }
        int extra = itemId == ITEM_GOLD_CUP_B ? 1 : 0;
        // Lasts 10 days times a random factor; the better cup may double it
        long duration = TEN_DAYS_MS * (1 + KhanhNguyen9872.nextRandom(extra != 0 ? 3 : 2));
        // Only cup B can double, when nextRandom(35) returns 0; twenty days then become forty.
        if (extra != 0 && KhanhNguyen9872.nextRandom(35) == 0) {
            duration += duration;
        }
        // The expiry is an absolute time, and the cup leaves the bag only if giveItemUntil reports
        // success.
        if (LunarNewYearEvent.giveItemUntil(cupIndex, System.currentTimeMillis() + duration)) {
            Inventory.consumeAt(bagIndex, 1);
        }
        return true;
    }

    /**
     * Grants only when nextRandom(2) returns 0.
     */
    private static void tryGrantItem(String itemKey) throws Exception {
        if (KhanhNguyen9872.nextRandom(2) == 0) {
            isItemOwned(itemKey);
        }
    }

    /**
     * Looks up the reward row by key and passes it to LunarNewYearEvent.giveItem; returns false
     * for a negative index or a failed give.
     */
    private static boolean isItemOwned(String itemKey) throws Exception {
        int index = DropManager.lookupRoll(itemKey);
        if (index >= 0 && LunarNewYearEvent.giveItem(index)) {
            return true;
        }
        return false;
    }

    /**
     * Requires at least one free slot; otherwise it shows a message and returns false, and the
     * callers then return true without consuming.
     */
    private static boolean hasBagSpace() throws Exception {
        if (QuestManager.getFreeSlots() > 0) {
            return true;
        }
        KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
        return false;
    }

    /**
     * Always returns true, so useCupItem can return its result directly.
     */
    private static boolean notifyRewardLocked(int itemId) throws Exception {
        KhanhNguyen9872.sendCommand(new StringBuffer().append("Phần thưởng ").append(Inventory.getItemName(itemId))
            .append(" hiện chưa được mở.").toString());
        return true;
    }
}
