/**
 * Dispatches consumable item ids to handlers that extend timed effects, pay out currency from
 * boxes, trade 10,000 units of one stack for a single ticket item, spend fragment stacks to create
 * or level an outfit, and apply experience boost scrolls. useItem is the only entry point. Each
 * recognised id runs exactly one private handler and returns true, and false lets the caller try
 * other handlers. Handlers read the current player's slot count as an unsigned 16-bit value.
 * Handlers that can refuse send a message and return before Inventory.removeItem, so a refused use
 * leaves the stack as it was.
 */
final class ItemCraftHandler {

    private static final int BUFF_248_ID = 248;
    private static final int BUFF_539_ID = 539;
    private static final int BUFF_540_ID = 540;
    /**
     * Item granted by the hair essence trade; it is never dispatched as a used item here.
     */
    private static final int LOT_TICKET_ID = 820;
    private static final int HAIR_ESSENCE_USE_ID = 821;
    private static final int SMALL_BOX_ID = 822;
    private static final int MEDIUM_BOX_ID = 824;
    private static final int LARGE_BOX_ID = 826;
    /**
     * Stone A is used only as the outfit id that stone B builds; only B is consumed.
     */
    private static final int UPGRADE_STONE_A_ID = 774;
    private static final int UPGRADE_STONE_B_ID = 775;
    /**
     * Items C and D are the consumed fragments, while A and B are the outfit ids they create or
     * level.
     */
    private static final int CREATE_ITEM_A_ID = 786;
    private static final int CREATE_ITEM_B_ID = 787;
    private static final int CREATE_ITEM_C_ID = 788;
    private static final int CREATE_ITEM_D_ID = 789;
    private static final int EXP_BOOST_A_ID = 537;
    private static final int EXP_BOOST_B_ID = 538;
    private static final int BOOST_HOURS_ID = 564;
    private static final int BOOST_LONG_ID = 1142;

    private ItemCraftHandler() {
    }

    /**
     * Returns true as soon as an id is recognised, even when the handler refuses the use. The slot
     * is the inventory index whose count is read and reduced.
     */
    static boolean useItem(int slot, int itemId) throws Exception {
        if (itemId == BUFF_248_ID || itemId == BUFF_539_ID || itemId == BUFF_540_ID) {
            useTimedBuff(slot, itemId);
            return true;
        }
        if (itemId == SMALL_BOX_ID || itemId == MEDIUM_BOX_ID || itemId == LARGE_BOX_ID) {
            openRewardBox(slot, itemId);
            return true;
        }
        if (itemId == HAIR_ESSENCE_USE_ID) {
            useHairEssence(slot);
            return true;
        }
        // Fragment to outfit mapping: stone B levels outfit stone A, item D levels item B, and
        // item C levels item A.
        if (itemId == UPGRADE_STONE_B_ID) {
            upgradeOrCraft(slot, UPGRADE_STONE_A_ID);
            return true;
        }
        if (itemId == CREATE_ITEM_D_ID) {
            upgradeOrCraft(slot, CREATE_ITEM_B_ID);
            return true;
        }
        if (itemId == CREATE_ITEM_C_ID) {
            upgradeOrCraft(slot, CREATE_ITEM_A_ID);
            return true;
        }
        // Both boosts send the same limit message but use different limits: 7,200,000 and
        // 36,000,000 ms (2 h and 10 h) here, and 18,000,000 and 360,000,000 ms (5 h and 100 h) for
        // the long boost.
        if (itemId == BOOST_HOURS_ID) {
            useTimedBoost(slot, 34, 7200000L, 36000000L,
                    "Ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng t\u1ed1i \u0111a 10 gi\u1edd.");
            return true;
        }
        if (itemId == BOOST_LONG_ID) {
            useTimedBoost(slot, 46, 18000000L, 360000000L,
                    "Ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng t\u1ed1i \u0111a 10 gi\u1edd.");
            return true;
        }
        if (itemId == EXP_BOOST_B_ID || itemId == EXP_BOOST_A_ID) {
            useBoostScroll(slot, itemId);
            return true;
        }
        return false;
    }

    /**
     * Unlike the other handlers, this one removes the slot's entire count rather than one unit,
     * after extending the effect.
     */
    private static void useTimedBuff(int slot, int itemId) throws Exception {
        int effectId;
        long durationMs;
        int effectTier;
        // Only item 248 passes a non-zero value, its own id; the other two buffs pass 0.
        int effectValue = 0;

        if (itemId == BUFF_248_ID) {
            effectId = 22;
            // 18,000,000 ms is 5 hours; the other two buffs last 3,600,000 ms, which is 1 hour.
            durationMs = 18000000L;
            effectTier = 2;
            effectValue = BUFF_248_ID;
        } else if (itemId == BUFF_539_ID) {
            effectId = 32;
            durationMs = 3600000L;
            effectTier = 3;
        } else {
            effectId = 33;
            durationMs = 3600000L;
            effectTier = 4;
        }

        EffectManager.extendEffect(effectId, durationMs, effectTier, effectValue);
        // Masking with 0xFFFF reads the count as an unsigned 16-bit number, so it falls in
        // 0..65535.
        int quantity = KhanhNguyen9872.currentPlayer().itemCounts[slot] & 0xFFFF;
        Inventory.removeItem(slot, quantity);
    }

    private static void openRewardBox(int slot, int itemId) throws Exception {
        // Payout ranges: small box 100..1000, medium 1000..5000, and any other id (the large box)
        // 2000..7000.
        int minimum = itemId == SMALL_BOX_ID ? 100 : itemId == MEDIUM_BOX_ID ? 1000 : 2000;
        int maximum = itemId == SMALL_BOX_ID ? 1000 : itemId == MEDIUM_BOX_ID ? 5000 : 7000;
        // The bound is max - min + 1 so both ends are reachable if nextRandom returns 0..n-1; for
        // a small box, 100 + nextRandom(901) gives 100..1000.
        int amount = minimum + KhanhNguyen9872.nextRandom(maximum - minimum + 1);
        CurrencyWallet.addAmountC(amount);
        KhanhNguyen9872.sendCommand(new StringBuffer("B\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c ").append(amount).append(" l\u01b0\u1ee3ng").toString());
        // Exactly one box is removed, after the currency is credited and the message is sent.
        Inventory.removeItem(slot, 1);
    }

    private static void useHairEssence(int slot) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The free-slot check runs before the count check, so a full bag is reported even when the
        // count is also too low.
        int free = Inventory.findFreeSlot(player.itemIds);
        if (free < 0) {
            KhanhNguyen9872.sendMessage("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
            return;
        }
        int quantity = player.itemCounts[slot] & 0xFFFF;
        if (quantity < 10000) {
            KhanhNguyen9872.sendCommand("B\u1ea1n kh\u00f4ng \u0111\u1ee7 10.000 L\u00f4ng kh\u1ec9.");
            return;
        }
        // A negative result from addItem stops before removal, so a failed grant keeps all 10,000
        // units.
        int result = Inventory.addItem(LOT_TICKET_ID, 1, false, (byte) 0, (byte) 0);
        if (result < 0) {
            return;
        }
        Inventory.removeItem(slot, 10000);
    }

    /**
     * Cost is (level + 1) * 1000 fragments. Creating a missing outfit counts as level 0 and costs
     * 1000. Level 3 to 4 costs 4000. Level 10 is the cap, so the most ever charged is 10,000.
     */
    private static void upgradeOrCraft(int slot, int outfitId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int outfitIndex = findOutfitSlot(player, outfitId);
        // A missing outfit reads as level 0, which makes creation and the first upgrade cost the
        // same; the & 0xFF reads the stored byte as unsigned.
        int currentLevel = outfitIndex < 0 ? 0 : player.outfitLevels[outfitIndex] & 0xFF;
        if (currentLevel >= 10) {
            KhanhNguyen9872.sendCommand(new StringBuffer(String.valueOf(Inventory.itemName(outfitId)))
                    .append(" \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a, kh\u00f4ng th\u1ec3 n\u00e2ng c\u1ea5p").toString());
            return;
        }
        int required = (currentLevel + 1) * 1000;
        int fragments = player.itemCounts[slot] & 0xFFFF;
        if (fragments < required) {
            KhanhNguyen9872.sendCommand(new StringBuffer("Ph\u1ea3i c\u00f3 \u0111\u1ee7 ")
                    .append(required).append(" m\u1ea3nh m\u1edbi c\u00f3 th\u1ec3 ")
                    .append(outfitIndex < 0 ? "ch\u1ebf t\u1ea1o" : "n\u00e2ng c\u1ea5p").toString());
            return;
        }
        // A free outfit slot is searched for only after the cost check passes, so a poor player is
        // told about fragments, not storage.
        if (outfitIndex < 0) {
            outfitIndex = Inventory.findFreeSlot(player.outfitIds);
            if (outfitIndex < 0) {
                KhanhNguyen9872.sendMessage("Kho c\u1ea3i trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
                return;
            }
        }

        // All refusals have already returned by this point, so fragments are removed only for a
        // use that goes ahead.
        Inventory.removeItem(slot, required);
        // The slot counts as newly created only when it held a negative id. An existing outfit
        // keeps its count, lock, flags and expiry, and only its level changes.
        boolean created = player.outfitIds[outfitIndex] < 0;
        if (created) {
            player.outfitIds[outfitIndex] = (short) outfitId;
            player.cosmeticCounts[outfitIndex] = 1;
            player.cosmeticLocked[outfitIndex] = false;
            player.cosmeticFlags[outfitIndex] = 0;
            player.vaultExpiry[outfitIndex] = -1L;
        }
        // The new level is at most 10 because of the cap check, so it fits in the byte.
        player.outfitLevels[outfitIndex] = (byte) (currentLevel + 1);
        // The version bump, dirty mark and state refresh all happen after the arrays are written,
        // so the refresh sees the new outfit and level.
        ItemStats.incrementVersion(player);
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Bag info is resent only when the player's lastZone, compared as a short, equals the
        // outfit id.
        if (player.lastZone == (short) outfitId) {
            KhanhNguyen9872.sendBagInfo();
        }
        KhanhNguyen9872.sendCommand(created
                ? new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 t\u1ea1o th\u00e0nh c\u00f4ng ")
                        .append(Inventory.itemName(outfitId)).toString()
                : new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 n\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng ")
                        .append(Inventory.itemName(outfitId))
                        .append(" l\u00ean c\u1ea5p ").append(currentLevel + 1).toString());
    }

    /**
     * Returns the first index whose id equals outfitId. The >= 0 test skips negative (empty)
     * entries, so only an exact non-negative match counts. Returns -1 when there is none.
     */
    private static int findOutfitSlot(KhanhNguyen9872.Character player, int outfitId) {
        for (int idx = 0; idx < player.outfitIds.length; idx++) {
            if ((player.outfitIds[idx] & 0xFFFF) == outfitId && player.outfitIds[idx] >= 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * One item is consumed only when extendEffectLimited reports success; on false the limit
     * message is sent and the stack stays.
     */
    private static void useTimedBoost(int slot, int effectId, long currentLimit, long maximumLimit,
            String limitMessage) throws Exception {
        if (!EffectManager.extendEffectLimited(effectId, currentLimit, maximumLimit, 0, 0)) {
            KhanhNguyen9872.sendCommand(limitMessage);
            return;
        }
        Inventory.removeItem(slot, 1);
    }

    /**
     * The two scrolls exclude each other: if either effect 40 or 41 is active, neither can be
     * used. Scroll A sets effect 41 and scroll B sets effect 40, each for 18,000,000 ms (5 h).
     */
    private static void useBoostScroll(int slot, int itemId) throws Exception {
        if (EffectManager.hasEffect(40) || EffectManager.hasEffect(41)) {
            KhanhNguyen9872.sendCommand("Vui l\u00f2ng ch\u1edd h\u1ebft hi\u1ec7u l\u1ef1c nh\u00e3n ph\u00f9.");
            return;
        }
        EffectManager.setEffect(itemId == EXP_BOOST_A_ID ? 41 : 40, 18000000L, 0);
        Inventory.removeItem(slot, 1);
    }
}
