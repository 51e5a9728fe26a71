/*
 * Handles equipment and gem crafting requests on the server side. dispatch receives a packet id
 * and a raw body, then routes it to gem combining, equipment transfer, equipment refining, or one
 * of four gem sub-actions. Each handler reads bag slot indices from the body and checks them
 * against the current player's parallel item arrays. It then checks the required materials, rolls
 * a random chance where one applies, rewrites the per-slot option lists (slotCounts, slotTypes,
 * slotValues), removes the consumed items and queues refresh and result packets. Option 85 marks
 * an item that has been transferred, and its value holds the item's refine level. A socketed gem
 * is moved into a separate reserve store (optionIds and its sibling arrays), and the equipment
 * keeps only the reserve index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Holds only static state and static helpers, and the private constructor blocks instantiation.
 * The handlers look up the player through currentPlayer rather than keeping a reference.
 */
final class EquipmentHandler {
    /**
     * These are the packet ids dispatch accepts. 110 goes to combineGems, 111 to refineEquipment,
     * 112 to transferEquipment and 124 to handleGemAction. Any other id is ignored.
     */
    private static final int EQUIPMENT_ACTION = 111;
    private static final int REMOVE_GEMS_ACTION = 110;
    private static final int TRANSFER_ACTION = 112;
    private static final int GEM_ACTION = 124;
    private static final int FEATURE_REFRESH_PACKET = 126;
    /**
     * These three are also used across the class as the plain literals 0, 1 and 2: array indices,
     * body offsets, removal counts and sub-action codes. Changing any of their values would shift
     * offsets and counts in every handler.
     */
    private static final int SUCCESS_ACTION = 0;
    private static final int REFINE_ACTION = 1;
    private static final int REMOVE_GEM_ACTION = 2;
    private static final int GEM_RESULT_PACKET = 21;
    /**
     * Beyond naming the cap, refineEquipment derives its stone tiers from this value. Level 6 and
     * above needs stone 457, level 3 and above needs 456, and anything lower needs 455.
     */
    private static final int MAX_REFINE_LEVEL = 9;
    /**
     * An item whose Inventory type equals 34 is treated as a gem by inlayGem, upgradeGem and
     * activateGem.
     */
    private static final int GEM_TYPE_ITEM = 34;
    private static final int GEM_OPTION_BASE = 73;
    private static final int MAX_GEM_LEVEL = 10;
    /**
     * This option stores a gem's carried-over upgrade experience. upgradeGem appends it with value
     * 0 when the option is missing.
     */
    private static final int GEM_PASSIVE_OPTION = 104;

    private static final int STRENGTH_STONE_ID = 455;
    private static final int INT_STONE_ID = 456;
    private static final int AGI_STONE_ID = 457;

    /**
     * lookupItemValue reads field 1 of this table. A result of 8 marks an option as a stat, and
     * only stat options receive refine bonuses or fix where addOptionGroup inserts its entries.
     */
    private static final OfflineTable itemOptionTable = new OfflineTable("item_option");
    /**
     * Both arrays are indexed by the refine level stored in option 85, which runs from 0 to 8.
     * Example: at level 4 the roll needs a draw below 20 and uses 7 stones. Level 9 falls outside
     * both arrays and is rejected as fully refined.
     */
    private static final int[] successRates = new int[] { 60, 45, 34, 26, 20, 15, 11, 8, 6 };
    private static final int[] stoneCounts = new int[] { 3, 5, 9, 4, 7, 10, 5, 7, 9 };
    private static final int[] levelThresholds;
    private static final int[] gemExpValues;
    private static final int[] gemPowers;
    private static final int[] gemLevelCosts;
    private static final int[] chanceCaps;

    static {
        // upgradeGem indexes levelThresholds by the gem's current level, which is 0–9 because
        // level 10 is refused earlier. It indexes gemExpValues by each feed gem's level, clamped
        // to 10.
        levelThresholds = new int[] { 0, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 100000 };
        gemExpValues = new int[] { 0, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000 };
        // inlayGem indexes this array directly by the stone's item id. Only stones whose id is
        // below 12 can add power.
        gemPowers = new int[] { 1, 4, 16, 64, 256, 1024, 4096, 16384, 65536, 262144, 1048576, 4194304 };
        // inlayGem clamps the gem level to 1..15 before indexing gemLevelCosts and chanceCaps, so
        // index 0 of each array is never read.
        gemLevelCosts = new int[] { 18, 42, 132, 627, 864, 1360, 2816, 13824, 17792, 26880, 54016, 267264, 315392, 489472, 1032192, 4587520 };
        chanceCaps = new int[] { 80, 75, 70, 65, 60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5 };
    }

    private EquipmentHandler() {
    }

    /**
     * An unknown packet id falls through every branch and is silently dropped.
     */
    static void dispatch(int packetId, byte[] body) throws Exception {
        if (packetId == REMOVE_GEMS_ACTION) {
            combineGems(body);
        } else if (packetId == EQUIPMENT_ACTION) {
            refineEquipment(body);
        } else if (packetId == TRANSFER_ACTION) {
            transferEquipment(body);
        } else if (packetId == GEM_ACTION) {
            handleGemAction(body);
        }
    }

    private static void combineGems(byte[] body) throws Exception {
        if (body == null || body.length == 0) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        boolean[] selected = new boolean[player.itemIds.length];
        int[] slots = new int[player.itemIds.length];
        int count = 0;
        int masterSlot = -1;
        // Each body byte is a bag slot index. The loop skips indices out of range, repeated
        // indices and empty slots (negative ids), and keeps only slots holding items 10, 11, 455
        // or 456. If the body holds several 10 or 11 items, the last one seen becomes the master.
        for (int i = 0; i < body.length; i++) {
            int slot = body[i] & 0xff;
            if (slot >= player.itemIds.length || selected[slot] || player.itemIds[slot] < SUCCESS_ACTION) {
                continue;
            }
            selected[slot] = true;
            int itemId = player.itemIds[slot] & 0xffff;
            if (itemId != 10 && itemId != 11 && itemId != 455 && itemId != 456) {
                continue;
            }
            if (itemId == 10 || itemId == 11) {
                masterSlot = slot;
            }
            slots[count++] = slot;
        }
        if (count == 0) {
            return;
        }
        // Without a 10 or 11, the first kept stone becomes the master and so decides which gem
        // tier is combined.
        if (masterSlot < 0) {
            masterSlot = slots[0];
        }
        int masterId = player.itemIds[masterSlot] & 0xffff;
        // Examples: a master of 10 or 455 consumes 455 stones and yields a 456. A master of 11 or
        // 456 consumes 456 stones and yields a 457.
        int cheapGem = masterId == 10 || masterId == 455 ? 455 : 456;
        int expensiveGem = cheapGem == 455 ? 456 : 457;

        int[] chosen = new int[player.itemIds.length];
        int chosenCount = 0;
        chosen[chosenCount++] = masterSlot;
        // Only slots holding exactly cheapGem join the chosen list. Other kept slots are ignored
        // and left unconsumed.
        for (int i = 0; i < count; i++) {
            int slot = slots[i];
            if (slot == masterSlot) {
                continue;
            }
            int itemId = player.itemIds[slot] & 0xffff;
            if (itemId == cheapGem) {
                chosen[chosenCount++] = slot;
            }
        }
        // The total includes the master. 4 means a 10 or 11 plus three matching stones, for
        // example. 9 means, for example, a 455 master plus eight more 455s. Because this check
        // comes before any removal, a rejected request consumes nothing.
        if (chosenCount != 4 && chosenCount != 9) {
            KhanhNguyen9872.sendMessage("Cần kết hợp 9 tử tinh thạch cùng loại hoặc 3 tử tinh thạch và đá tương ứng.");
            return;
        }

        // The addItem flag is true only when the master is item 10 or 11, not when it is a plain
        // stone.
        boolean upgradingRing = masterId == 10 || masterId == 11;
        for (int i = 0; i < chosenCount; i++) {
            Inventory.removeItem(chosen[i], 1);
        }
        Inventory.addItem(expensiveGem, 1, upgradingRing, (byte) SUCCESS_ACTION, (byte) SUCCESS_ACTION);
        sendRefresh();
        KhanhNguyen9872.sendMessage("Luyện thạch thành công.");
    }

    private static void transferEquipment(byte[] body) throws Exception {
        if (body == null || body.length < 1) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // body[0] is the equipment slot. The remaining bytes are candidate stone slots.
        int slot = body[SUCCESS_ACTION] & 0xff;
        if (!isValidItemSlot(player, slot)) {
            return;
        }
        int itemId = player.itemIds[slot] & 0xffff;
        int type = Inventory.getItemType(itemId);
        // Item types 0–9 are accepted, except item 1117 when its type is one of the odd types 3,
        // 5, 7 or 9.
        boolean valid = isTransferableType(type) || (isRefinableType(type) && itemId != 1117) || type == REFINE_ACTION;
        if (!valid) {
            KhanhNguyen9872.sendMessage("Vật phẩm này không dùng trong dịch chuyển.");
            return;
        }
        // The slot's level byte must be at least 12, read as unsigned.
        if ((player.slotLevels[slot] & 255) < 12) {
            KhanhNguyen9872.sendMessage("Vui lòng nâng cấp trang bị lên cấp 12.");
            return;
        }
        // An existing option 85 means the item was already transferred. This check limits transfer
        // to once per item.
        if (findOptionIndex(player.slotCounts, player.slotTypes, slot, 85) >= 0) {
            KhanhNguyen9872.sendMessage("Vật phẩm này đã dịch chuyển.");
            return;
        }

        // Each matching slot counts once and gives up one unit, so 20 distinct slots holding item
        // 454 are needed whatever their stack sizes.
        int[] stones = collectItemsByType(body, 1, 454);
        if (stones[0] < 20) {
            KhanhNguyen9872.sendMessage("Cần phải có đủ 20 chuyển tinh thạch để dịch chuyển trang bị.");
            return;
        }
        // A tier outside 1..3 falls back to 1. The tier shifts the tiered options, giving 95–97
        // for 94 + tier and 88–90 for 87 + tier.
        int tier = player.itemFlagsB[slot] & 255;
        if (tier < 1 || tier > 3) {
            tier = 1;
        }

        int firstOption = 0;
        int firstValue = 0;
        int secondOption = 0;
        int secondValue = 0;
        // Every accepted type from 0 to 9 maps to exactly one option pair. randomBetween bounds
        // are inclusive. Example: type 1 at tier 2 gets option 87 with a value from 250 to 400 and
        // option 89 with a value from 350 to 600.
        if (type == SUCCESS_ACTION) {
            firstOption = 94 + tier;
            firstValue = 5;
            secondOption = 79;
            secondValue = 5;
        } else if (type == REFINE_ACTION) {
            firstOption = 87;
            firstValue = randomBetween(250, 400);
            secondOption = 87 + tier;
            secondValue = randomBetween(350, 600);
        } else if (type == REMOVE_GEM_ACTION) {
            firstOption = 80;
            firstValue = randomBetween(24, 28);
            secondOption = 91;
            secondValue = randomBetween(10, 14);
        } else if (type == 3) {
            firstOption = 81;
            firstValue = 5;
            secondOption = 79;
            secondValue = 5;
        } else if (type == 4) {
            firstOption = 86;
            firstValue = randomBetween(76, 124);
            secondOption = 94;
            secondValue = randomBetween(76, 124);
        } else if (type == 5) {
            firstOption = 94 + tier;
            firstValue = 5;
            secondOption = 92;
            secondValue = randomBetween(9, 11);
        } else if (type == 6) {
            firstOption = 83;
            firstValue = randomBetween(250, 450);
            secondOption = 82;
            secondValue = randomBetween(250, 450);
        } else if (type == 7) {
            firstOption = 94 + tier;
            firstValue = 5;
            secondOption = 87 + tier;
            secondValue = randomBetween(350, 600);
        } else if (type == 8) {
            firstOption = 83;
            firstValue = randomBetween(250, 450);
            secondOption = 84;
            secondValue = randomBetween(76, 124);
        } else if (type == 9) {
            firstOption = 84;
            firstValue = randomBetween(76, 124);
            secondOption = 82;
            secondValue = randomBetween(250, 450);
        }

        // Room for the three new entries is checked before any stone is taken, so a full option
        // list costs the player nothing.
        if (!addOptionGroup(player, slot, firstOption, firstValue, secondOption, secondValue)) {
            KhanhNguyen9872.sendMessage("Trang bị không còn chỗ lưu chỉ số dịch chuyển.");
            return;
        }
        // Only the first 20 collected slots lose a unit, even when more were selected.
        for (int i = 0; i < 20; i++) {
            Inventory.removeItem(stones[i + 1], 1);
        }
        player.itemLocked[slot] = true;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendRefresh();
        sendItemUpdate(slot);
        KhanhNguyen9872.sendMessage("Trang bị đã được dịch chuyển.");
    }

    private static void refineEquipment(byte[] body) throws Exception {
        if (body == null || body.length < 1) {
            return;
        }

        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int slot = body[SUCCESS_ACTION] & 0xff;
        if (!isValidItemSlot(player, slot)) {
            return;
        }
        int itemId = player.itemIds[slot] & 0xffff;
        int type = Inventory.getItemType(itemId);
        boolean valid = isTransferableType(type) || (isRefinableType(type) && itemId != 1117) || type == REFINE_ACTION || type == 12 || type == 15 || (type >= 29 && type <= 32);
        if (!valid) {
            KhanhNguyen9872.sendMessage("Vật phẩm này không thể tinh luyện.");
            return;
        }

        // Refining requires a prior transfer. The value of option 85, which starts at 0 from
        // addOptionGroup, is the current refine level.
        int index = findOptionIndex(player.slotCounts, player.slotTypes, slot, 85);
        if (index < 0) {
            KhanhNguyen9872.sendMessage("Vui lòng dịch chuyển trang bị trước.");
            return;
        }
        int level = player.slotValues[slot][index];
        // Type 15 items take the manual path, which has its own stone ids and its own level cap.
        if (type == 15) {
            refineManual(body, slot, itemId, level);
            return;
        }
        if (level < SUCCESS_ACTION || level >= successRates.length) {
            KhanhNguyen9872.sendMessage("Vật phẩm đã đạt mức tinh luyện tối đa.");
            return;
        }

        // Example: at level 4 the stone is 456 (4 ≥ 3), 7 are needed and the success chance is 20.
        // At level 6 the stone becomes 457.
        int stoneId = level >= MAX_REFINE_LEVEL - 3 ? AGI_STONE_ID : (level >= MAX_REFINE_LEVEL - 6 ? INT_STONE_ID : STRENGTH_STONE_ID);
        int needed = stoneCounts[level];
        int[] stones = collectItemsByType(body, 1, stoneId);
        if (stones[0] < needed) {
            KhanhNguyen9872.sendMessage("Cần phải có đủ thạch để tinh luyện trang bị.");
            return;
        }
        sendRefresh();
        // The stones are removed after the roll whatever the outcome, so a failed refine still
        // uses up its stones.
        boolean success = KhanhNguyen9872.nextRandom(100) < successRates[level];
        if (success) {
            // The bonus uses the level before the increment, so the nine-entry tables in
            // applyLevelBonus are indexed 0–8.
            applyLevelBonus(player, slot, level);
            // The two MAX_REFINE_LEVEL terms cancel, so option 85 simply becomes level + 1.
            player.slotValues[slot][index] = level + MAX_REFINE_LEVEL - MAX_REFINE_LEVEL + REFINE_ACTION;
            player.itemLocked[slot] = true;
            sendItemUpdate(slot);
            KhanhNguyen9872.sendMessage("Vật phẩm đã được tinh luyện thành công.");
        } else {
            KhanhNguyen9872.sendMessage("Tinh luyện thất bại.");
        }
        for (int i = 0; i < needed; i++) {
            Inventory.removeItem(stones[i + 1], REFINE_ACTION);
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    private static void refineManual(byte[] body, int selectedSlot, int itemId, int level) throws Exception {
        int stoneId = 0;
        // Items 397/398 map to stone 834, 399/400 to 836 and 401/402 to 835. Any other type 15
        // item leaves stoneId at 0 and is refused.
        if (itemId == 397 || itemId == 398) {
            stoneId = 834;
        } else if (itemId == 399 || itemId == 400) {
            stoneId = 836;
        } else if (itemId == 401 || itemId == 402) {
            stoneId = 835;
        }
        if (stoneId == 0 || level < SUCCESS_ACTION || level >= MAX_GEM_LEVEL) {
            KhanhNguyen9872.sendMessage("Bí kíp này không thể tinh luyện thêm.");
            return;
        }
        // Example: level 2 needs (2 + 1) * 3 = 9 stone units.
        int needed = (level + REFINE_ACTION) * 3;
        // Whole stacks are counted here, so a single slot can supply every unit needed.
        int[] stones = collectStackedItems(body, REFINE_ACTION, stoneId);
        if (stones[0] < needed) {
            KhanhNguyen9872.sendMessage("Không đủ thạch.");
            return;
        }
        // The stones are taken before the roll, so they are lost on failure too.
        consumeStones(stones, needed);
        sendRefresh();
        // Example: level 3 gives 100 - 30 - (4 / 2) = 68, and level 9 gives 100 - 90 - 5 = 5.
        int chance = 100 - level * 10 - ((level + REFINE_ACTION) / 2);
        if (KhanhNguyen9872.nextRandom(100) < chance) {
            KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
            // The caller already found option 85 on this slot, so the index here is not negative.
            int index = findOptionIndex(player.slotCounts, player.slotTypes, selectedSlot, 85);
            player.slotValues[selectedSlot][index] = level + REFINE_ACTION;
            int count = player.slotCounts[selectedSlot] & 255;
            // every stat option grows by a tenth of its value, at least by one
            for (int i = 0; i < count; i++) {
                int optionType = player.slotTypes[selectedSlot][i] & 255;
                if (optionType != 85 && lookupItemValue(optionType) == 8) {
                    int bonus = player.slotValues[selectedSlot][i] / 10;
                    player.slotValues[selectedSlot][i] += bonus == 0 ? REFINE_ACTION : bonus;
                }
            }
            sendItemUpdate(selectedSlot);
            KhanhNguyen9872.sendMessage("Vật phẩm đã được tinh luyện thành công.");
        } else {
            KhanhNguyen9872.sendMessage("Tinh luyện thất bại.");
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    private static void handleGemAction(byte[] body) throws Exception {
        if (body == null || body.length == 0) {
            return;
        }
        // body[0] selects the sub-action. 0 inlays, 1 upgrades, 2 activates, and any other value
        // removes socketed gems.
        int action = body[SUCCESS_ACTION] & 255;
        if (action == SUCCESS_ACTION) {
            inlayGem(body);
        } else if (action == REFINE_ACTION) {
            upgradeGem(body);
        } else if (action == REMOVE_GEM_ACTION) {
            activateGem(body);
        } else {
            removeGems(body);
        }
    }

    private static void inlayGem(byte[] body) throws Exception {
        if (body.length < 3) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The body layout is [0] action, [1] equipment slot, [2] gem slot, and from [3] on the
        // stone slots.
        int equipmentSlot = body[1] & 255;
        int gemBagSlot = body[REMOVE_GEM_ACTION] & 255;
        if (!isValidItemSlot(player, equipmentSlot) || !isValidItemSlot(player, gemBagSlot) || equipmentSlot == gemBagSlot) {
            return;
        }
        int equipmentType = Inventory.getItemType(player.itemIds[equipmentSlot] & 0xffff);
        int equipmentItemId = player.itemIds[equipmentSlot] & 0xffff;
        if (!isTransferableType(equipmentType) && !(isRefinableType(equipmentType) && equipmentItemId != 1117) && equipmentType != REFINE_ACTION) {
            KhanhNguyen9872.sendMessage("Vật phẩm này không thể khảm ngọc.");
            return;
        }
        int gemType = player.itemIds[gemBagSlot] & 0xffff;
        if (Inventory.getItemType(gemType) != GEM_TYPE_ITEM) {
            KhanhNguyen9872.sendMessage("Vật phẩm này không phải ngọc.");
            return;
        }
        // Each socket entry holds a reserve index. Inlaying is refused when a gem with the same
        // item id already sits in this equipment.
        int socketedCount = player.indexQueueCount[equipmentSlot] & 255;
        for (int i = 0; i < socketedCount; i++) {
            int reservedSlot = player.mapPacketKinds[equipmentSlot][i];
            if (reservedSlot >= 0 && reservedSlot < player.optionIds.length && (player.optionIds[reservedSlot] & 0xffff) == gemType) {
                KhanhNguyen9872.sendMessage("Không được khảm ngọc cùng loại.");
                return;
            }
        }
        // Socket capacity is the length of this slot's socket array, and the socket count is the
        // next free position in it.
        if (socketedCount >= player.mapPacketKinds[equipmentSlot].length) {
            KhanhNguyen9872.sendMessage("Trang bị không còn lỗ khảm.");
            return;
        }
        // A reserve slot is found before anything changes, so a full reserve store aborts the
        // request without cost.
        int reservedGemSlot = findFreeSlot(player);
        if (reservedGemSlot < 0) {
            KhanhNguyen9872.sendMessage("Kho ngọc khảm đã đầy.");
            return;
        }

        int usagePower = 0;
        int[] selectedSlot = new int[player.itemIds.length];
        int selectedSlotCount = 0;
        boolean[] checked = new boolean[player.itemIds.length];
        // Only stones of item type 26 whose id is below 12 add power. Repeated or invalid slots
        // are skipped.
        for (int i = REFINE_ACTION + REMOVE_GEM_ACTION; i < body.length; i++) {
            int slot = body[i] & 255;
            if (!isValidItemSlot(player, slot) || checked[slot]) {
                continue;
            }
            checked[slot] = true;
            int id = player.itemIds[slot] & 0xffff;
            if (Inventory.getItemType(id) == 26 && id >= 0 && id < gemPowers.length) {
                selectedSlot[selectedSlotCount++] = slot;
                usagePower += gemPowers[id];
            }
        }
        if (selectedSlotCount == 0) {
            KhanhNguyen9872.sendMessage("Hãy cho đá vào để khảm ngọc.");
            return;
        }
        // The gem's level byte is clamped to 1..15 to index the cost and cap tables.
        int gemLevel = player.slotLevels[gemBagSlot] & 255;
        if (gemLevel < REFINE_ACTION) {
            gemLevel = REFINE_ACTION;
        }
        if (gemLevel >= gemLevelCosts.length) {
            gemLevel = gemLevelCosts.length - REFINE_ACTION;
        }
        // Example: a level 1 gem with stones of total power 16 gives 1600 / 42 = 38, under the cap
        // of 75, so the chance is 38 percent.
        int chance = usagePower * 100 / gemLevelCosts[gemLevel];
        if (chance > chanceCaps[gemLevel]) {
            chance = chanceCaps[gemLevel];
        }
        boolean success = KhanhNguyen9872.nextRandom(100) < chance;
        // On success the gem's data is copied into the reserve slot, recorded in the next socket
        // with a zero skill level, and removed from the bag.
        if (success) {
            saveEquipmentToSlot(player, reservedGemSlot, gemBagSlot);
            player.mapPacketKinds[equipmentSlot][socketedCount] = (short) reservedGemSlot;
            player.bagSkillLevels[equipmentSlot][socketedCount] = SUCCESS_ACTION;
            player.indexQueueCount[equipmentSlot] = (byte) (socketedCount + 1);
            Inventory.removeItem(gemBagSlot, REFINE_ACTION);
        }
        // The lock and the stone removal happen on both outcomes. A failure uses up the stones but
        // keeps the gem.
        player.itemLocked[equipmentSlot] = true;
        for (int i = 0; i < selectedSlotCount; i++) {
            Inventory.removeItem(selectedSlot[i], REFINE_ACTION);
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Result type 5 reports success and 6 reports failure. Either way the packet carries the
        // wallet amounts and the equipment's level byte.
        sendTransferPacket(success ? 5 : 6, equipmentSlot);
        sendItemUpdate(equipmentSlot);
    }

    private static void upgradeGem(byte[] body) throws Exception {
        if (body.length < 3) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // The body layout is [1] target gem slot, and from [2] on the feed gem slots. The target
        // itself is excluded from feeding.
        int gemBagSlot = body[REFINE_ACTION] & 255;
        if (!isValidItemSlot(player, gemBagSlot) || Inventory.getItemType(player.itemIds[gemBagSlot] & 0xffff) != GEM_TYPE_ITEM) {
            KhanhNguyen9872.sendMessage("Không thể luyện ngọc.");
            return;
        }

        int gemLevel = player.slotLevels[gemBagSlot] & 255;
        if (gemLevel >= MAX_GEM_LEVEL) {
            KhanhNguyen9872.sendMessage("Ngọc đã đạt cấp tối đa.");
            return;
        }
        boolean[] checked = new boolean[player.itemIds.length];
        int[] selectedSlot = new int[player.itemIds.length];
        int selectedSlotCount = 0;
        int exp = 0;
        for (int i = REMOVE_GEM_ACTION; i < body.length; i++) {
            int slot = body[i] & 255;
            if (!isValidItemSlot(player, slot) || slot == gemBagSlot || checked[slot]) {
                continue;
            }
            checked[slot] = true;
            // Each feed gem adds gemExpValues at its level, clamped to 10. A level 0 gem adds
            // nothing.
            if (Inventory.getItemType(player.itemIds[slot] & 0xffff) == GEM_TYPE_ITEM) {
                selectedSlot[selectedSlotCount++] = slot;
                int level = player.slotLevels[slot] & 255;
                if (level >= gemExpValues.length) {
                    level = gemExpValues.length - REFINE_ACTION;
                }
                exp += gemExpValues[level];
            }
        }
        // With zero experience the request ends before any change, so no feed gem is consumed.
        if (exp == 0) {
            KhanhNguyen9872.sendMessage("Hãy cho ngọc vào để luyện.");
            return;
        }
        // This makes sure the experience option exists, starting at 0. If the option list is full,
        // the request ends silently with nothing consumed.
        if (findOptionIndex(player.slotCounts, player.slotTypes, gemBagSlot, GEM_PASSIVE_OPTION) < 0
                && !appendOption(player, gemBagSlot, GEM_PASSIVE_OPTION, SUCCESS_ACTION)) {
            return;
        }

        // The index is looked up again because the append above may have just created the option.
        int optionIndex = findOptionIndex(player.slotCounts, player.slotTypes, gemBagSlot, GEM_PASSIVE_OPTION);
        int value = player.slotValues[gemBagSlot][optionIndex] + exp;
        int oldLevel = gemLevel;
        int requiredExp = levelThresholds[oldLevel];
        // The check is strictly greater than, and at most one level is gained per call. The
        // surplus carries over and may already exceed the next threshold. Example: level 1 with
        // 150 stored plus 60 fed gives 210 > 200, so the gem reaches level 2 and keeps 10.
        if (value > requiredExp) {
            value -= requiredExp;
            player.slotLevels[gemBagSlot] = (byte) (oldLevel + REFINE_ACTION);
            applyAttributeBonuses(player.slotCounts[gemBagSlot] & 255, player.slotTypes[gemBagSlot],
                    player.slotValues[gemBagSlot], oldLevel, oldLevel + REFINE_ACTION, value);
        }
        player.slotValues[gemBagSlot][optionIndex] = value;
        player.itemLocked[gemBagSlot] = true;

        for (int i = 0; i < selectedSlotCount; i++) {
            Inventory.removeItem(selectedSlot[i], REFINE_ACTION);
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Result type 1 makes sendRefinePacket append the gem's level byte after the wallet
        // amounts.
        sendRefinePacket(REFINE_ACTION, gemBagSlot);
        sendItemUpdate(gemBagSlot);
        if ((player.slotLevels[gemBagSlot] & 255) > oldLevel) {
            KhanhNguyen9872.sendMessage(new StringBuffer("Đã luyện ngọc lên cấp ").append(player.slotLevels[gemBagSlot] & 255).append(".").toString());
        }
    }

    private static void activateGem(byte[] body) throws Exception {
        if (body.length < REMOVE_GEM_ACTION) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int gemBagSlot = body[REFINE_ACTION] & 255;
        if (!isValidItemSlot(player, gemBagSlot) || Inventory.getItemType(player.itemIds[gemBagSlot] & 0xffff) != GEM_TYPE_ITEM) {
            return;
        }
        int count = player.slotCounts[gemBagSlot] & 255;
        for (int i = 0; i < count; i++) {
            int value = player.slotValues[gemBagSlot][i];
            // Only values below -1 are changed. Each gets a random amount from 1 to |value| - 1
            // added, so it stays negative. Example: -50 becomes somewhere from -49 to -1.
            if (value < -1) {
                player.slotValues[gemBagSlot][i] += randomBetween(REFINE_ACTION, Math.abs(value) - REFINE_ACTION);
            }
        }
        player.itemLocked[gemBagSlot] = true;
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        sendItemUpdate(gemBagSlot);
        KhanhNguyen9872.sendMessage("Ngọc đã được gọt.");
    }

    private static void removeGems(byte[] body) throws Exception {
        if (body.length < REMOVE_GEM_ACTION) {
            return;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        // Here body[1] is the equipment slot whose socketed gems come out.
        int gemBagSlot = body[REFINE_ACTION] & 255;
        if (!isValidItemSlot(player, gemBagSlot)) {
            return;
        }
        int count = player.indexQueueCount[gemBagSlot] & 255;
        if (count == 0) {
            KhanhNguyen9872.sendMessage("Trang bị này không có ngọc.");
            return;
        }
        // Empty bag slots are those with negative ids. Each socketed gem needs one, and the check
        // runs before any change.
        int freeSlots = 0;
        for (int i = 0; i < player.itemIds.length; i++) {
            if (player.itemIds[i] < SUCCESS_ACTION) {
                freeSlots++;
            }
        }
        if (freeSlots < count) {
            KhanhNguyen9872.sendMessage("Hành trang không còn đủ chỗ trống.");
            return;
        }
        // The reserve indices are copied out first, so the loop below does not depend on what
        // clearSkillSlot leaves in the socket arrays it is handed.
        int[] gemSlots = new int[count];
        for (int i = 0; i < count; i++) {
            gemSlots[i] = player.mapPacketKinds[gemBagSlot][i];
        }
        KhanhNguyen9872.clearSkillSlot(player.indexQueueCount, player.mapPacketKinds, player.bagSkillLevels, gemBagSlot);
        for (int i = 0; i < count; i++) {
            int reservedSlot = gemSlots[i];
            // Indices outside the reserve store, or pointing at a reserve slot already marked
            // free, are skipped.
            if (reservedSlot < SUCCESS_ACTION || reservedSlot >= player.optionIds.length || player.optionIds[reservedSlot] < SUCCESS_ACTION) {
                continue;
            }
            int optionCount = player.optionCounts[reservedSlot] & 255;
            byte[] optionTypes = new byte[optionCount];
            int[] optionValues = new int[optionCount];
            // The option arrays are trimmed to the stored option count before being passed to
            // addItem.
            System.arraycopy(player.optionValueTypes[reservedSlot], SUCCESS_ACTION, optionTypes, SUCCESS_ACTION, optionCount);
            System.arraycopy(player.optionValues[reservedSlot], SUCCESS_ACTION, optionValues, SUCCESS_ACTION, optionCount);
            // Each gem returns to the bag with its stored level and options. Its reserve slot is
            // then freed so findFreeSlot can reuse it.
            Inventory.addItem(player.optionIds[reservedSlot] & 0xffff, REFINE_ACTION, true, player.optionLevels[reservedSlot],
                    (byte) SUCCESS_ACTION, -1L, optionTypes, optionValues);
            clearSlot(player, reservedSlot);
        }
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
        // Result type 3 is sent without a level byte.
        sendRefinePacket(3, gemBagSlot);
        sendItemUpdate(gemBagSlot);
    }

    private static boolean addOptionGroup(KhanhNguyen9872.Character player, int slot, int firstOption, int firstValue, int secondOption,
            int secondValue) throws Exception {
        int count = player.slotCounts[slot] & 255;
        // Three entries are written: the 85 marker and two options. If they do not fit, the method
        // returns false without modifying anything.
        if (count + 3 > player.slotTypes[slot].length) {
            return false;
        }
        int insert = count;
        // The new group goes before the first option whose table value is 8 or more. Options
        // missing from the table read -1 and stay in front.
        for (int i = 0; i < count; i++) {
            if (lookupItemValue(player.slotTypes[slot][i] & 255) >= 8) {
                insert = i;
                break;
            }
        }
        // The tail is shifted from its last entry backwards so that no entry is overwritten.
        // Example: with count 5 and insert 3, entry 4 moves to 7 and entry 3 moves to 6, then the
        // group fills positions 3–5.
        for (int i = count - 1; i >= insert; i--) {
            player.slotTypes[slot][i + 3] = player.slotTypes[slot][i];
            player.slotValues[slot][i + 3] = player.slotValues[slot][i];
        }
        // The marker value 0 is the starting refine level that refineEquipment and refineManual
        // read later.
        player.slotTypes[slot][insert] = 85;
        player.slotValues[slot][insert] = SUCCESS_ACTION;
        player.slotTypes[slot][insert + REFINE_ACTION] = (byte) firstOption;
        player.slotValues[slot][insert + REFINE_ACTION] = firstValue;
        player.slotTypes[slot][insert + REMOVE_GEM_ACTION] = (byte) secondOption;
        player.slotValues[slot][insert + REMOVE_GEM_ACTION] = secondValue;
        player.slotCounts[slot] = (byte) (count + 3);
        return true;
    }

    /**
     * Only stat options other than 85 gain a bonus. A stat option not listed below gets 0. level
     * is the refine level before the increment, 0–8. Example: option 87 at level 4 gains 130.
     */
    private static void applyLevelBonus(KhanhNguyen9872.Character player, int slot, int level) throws Exception {
        int count = player.slotCounts[slot] & 255;
        for (int i = 0; i < count; i++) {
            int option = player.slotTypes[slot][i] & 255;
            if (option == 85 || lookupItemValue(option) != 8) {
                continue;
            }
            int bonus = 0;
            if (option == 94) {
                bonus = pickByLevel(level, 10, 10, 10, 20, 20, 30, 40, 50, 60);
            } else if (option == 86 || option == 84) {
                bonus = pickByLevel(level, 25, 30, 35, 40, 50, 60, 80, 115, 165);
            } else if (option == 87) {
                bonus = pickByLevel(level, 50, 60, 70, 90, 130, 180, 250, 330, 500);
            } else if (option == 88 || option == 89 || option == 90) {
                bonus = pickByLevel(level, 50, 70, 100, 140, 190, 250, 320, 400, 500);
            } else if (option == 92) {
                bonus = pickByLevel(level, 5, 5, 5, 5, 5, 5, 10, 10, 20);
            } else if (option == 95 || option == 96 || option == 97) {
                bonus = pickByLevel(level, 5, 5, 5, 5, 5, 5, 10, 10, 15);
            } else if (option == 82 || option == 83) {
                bonus = pickByLevel(level, 40, 60, 80, 100, 140, 220, 300, 420, 590);
            } else if (option == 79 || option == 81) {
                bonus = pickByLevel(level, 1, 2, 2, 2, 2, 2, 3, 3, 4);
            } else if (option == 80) {
                bonus = pickByLevel(level, 5, 5, 5, 5, 10, 10, 15, 15, 20);
            } else if (option == 91) {
                bonus = pickByLevel(level, 5, 5, 5, 5, 5, 5, 10, 10, 15);
            }
            player.slotValues[slot][i] += bonus;
        }
    }

    /**
     * level is used directly as the array index. Any value outside 0–8 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int pickByLevel(int level, int first, int second, int third, int fourth, int fifth, int sixth,
            int seventh, int eighth, int ninth) {
        int[] values = new int[] { first, second, third, fourth, fifth, sixth, seventh, eighth, ninth };
        return values[level];
    }

    /**
     * This ten-value form is used with gem levels 0–9. A value outside that range throws in the
     * same way.
     */
    private static int pickByLevel(int level, int first, int second, int third, int fourth, int fifth, int sixth,
            int seventh, int eighth, int ninth, int tenth) {
        int[] values = new int[] { first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth };
        return values[level];
    }

    /**
     * A positive value grows by an amount picked by oldLevel, while a zero or negative value drops
     * by a fixed or tabled amount. Example: option 73 at oldLevel 3 gains 150 when positive and
     * loses 50 otherwise.
     */
    private static void applyAttributeBonuses(int count, byte[] types, int[] values, int oldLevel, int newLevel, int passiveValue) {
        for (int i = 0; i < count; i++) {
            int option = types[i] & 255;
            int value = values[i];
            if (option == GEM_OPTION_BASE) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 50, 100, 150, 200, 250, 300, 350, 400, 450) : -50;
            } else if (option == 115) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 10, 20, 30, 40, 50, 60, 70, 80, 130)
                        : -pickByLevel(oldLevel, 0, 60, 40, 20, 20, 15, 15, 10, 10, 5);
            } else if (option == 124) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 10, 15, 20, 25, 30, 35, 40, 45, 50) : -20;
            } else if (option == 114 || option == 126 || option == 121) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9) : -4;
            } else if (option == 118) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
                        : -pickByLevel(oldLevel, 0, 20, 20, 20, 15, 15, 15, 10, 10, 5);
            } else if (option == 102) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 100, 200, 400, 600, 800, 1000, 1400, 1400, 1600) : -200;
            } else if (option == 105) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 100, 200, 300, 400, 500, 600, 700, 800, 1100) : -200;
            } else if (option == 103) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 100, 200, 300, 400, 500, 600, 700, 800, 1200) : -150;
            } else if (option == 117 || option == 125) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 20, 30, 40, 60, 80, 120, 150, 200, 250) : -150;
            } else if (option == 116) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 10, 20, 30, 40, 50, 60, 70, 80, 130) : -100;
            } else if (option == 119 || option == 229) {
                values[i] += value > 0 ? pickByLevel(oldLevel, 0, 10, 20, 30, 40, 50, 60, 70, 80, 130) : -10;
            } else if (option == GEM_PASSIVE_OPTION) {
                values[i] = passiveValue;
            } else if (option == 123) {
                values[i] = getLevelCost(newLevel);
            }
        }
    }

    /**
     * The item id, level byte and option list at the bag slot are copied into the reserve slot.
     * Reserve positions past the option count are zeroed so no stale options remain.
     */
    private static void saveEquipmentToSlot(KhanhNguyen9872.Character player, int gemSlot, int equipmentSlot) {
        player.optionIds[gemSlot] = player.itemIds[equipmentSlot];
        player.optionLevels[gemSlot] = player.slotLevels[equipmentSlot];
        int count = player.slotCounts[equipmentSlot] & 255;
        player.optionCounts[gemSlot] = (byte) count;
        for (int i = 0; i < player.optionValueTypes[gemSlot].length; i++) {
            player.optionValueTypes[gemSlot][i] = i < count ? player.slotTypes[equipmentSlot][i] : 0;
            player.optionValues[gemSlot][i] = i < count ? player.slotValues[equipmentSlot][i] : 0;
        }
    }

    /**
     * The first reserve slot with a negative id is free. -1 means the reserve store is full.
     */
    private static int findFreeSlot(KhanhNguyen9872.Character player) {
        for (int i = 0; i < player.optionIds.length; i++) {
            if (player.optionIds[i] < SUCCESS_ACTION) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Setting -1 marks the slot free, which is exactly what findFreeSlot and removeGems test for.
     */
    private static void clearSlot(KhanhNguyen9872.Character player, int slot) {
        player.optionIds[slot] = -1;
        player.optionLevels[slot] = SUCCESS_ACTION;
        player.optionCounts[slot] = SUCCESS_ACTION;
        for (int i = 0; i < player.optionValueTypes[slot].length; i++) {
            player.optionValueTypes[slot][i] = SUCCESS_ACTION;
            player.optionValues[slot][i] = SUCCESS_ACTION;
        }
    }

    // result[0] is the match count, the matching slots follow from result[1]
    private static int[] collectItemsByType(byte[] body, int start, int itemType) {
        // Slots are collected in body order starting at start. Invalid, empty and repeated slots
        // are skipped, so one entry per bag slot plus the count always fits.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] selected = new int[player.itemIds.length + REFINE_ACTION];
        boolean[] checked = new boolean[player.itemIds.length];
        int count = 0;
        for (int i = start; i < body.length; i++) {
            int slot = body[i] & 255;
            if (!isValidItemSlot(player, slot) || checked[slot]) {
                continue;
            }
            checked[slot] = true;
            if ((player.itemIds[slot] & 0xffff) == itemType) {
                selected[REFINE_ACTION + count++] = slot;
            }
        }
        selected[SUCCESS_ACTION] = count;
        return selected;
    }

    // result[0] is the total stack size, result[1] the slot count, then (slot, stack size) pairs
    private static int[] collectStackedItems(byte[] body, int start, int itemType) {
        // The result holds two ints per slot after two header ints. Example: stacks of 4 and 5 at
        // bag slots a and b give {9, 2, a, 4, b, 5}.
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int[] selected = new int[REMOVE_GEM_ACTION + player.itemIds.length * REMOVE_GEM_ACTION];
        boolean[] checked = new boolean[player.itemIds.length];
        int total = 0;
        int count = 0;
        for (int i = start; i < body.length; i++) {
            int slot = body[i] & 255;
            if (!isValidItemSlot(player, slot) || checked[slot]) {
                continue;
            }
            checked[slot] = true;
            if ((player.itemIds[slot] & 0xffff) == itemType) {
                int stackCount = player.itemCounts[slot] & 0xffff;
                selected[REMOVE_GEM_ACTION + count * REMOVE_GEM_ACTION] = slot;
                selected[REMOVE_GEM_ACTION + count * REMOVE_GEM_ACTION + REFINE_ACTION] = stackCount;
                total += stackCount;
                count++;
            }
        }
        selected[SUCCESS_ACTION] = total;
        selected[REFINE_ACTION] = count;
        return selected;
    }

    /**
     * Units are taken from each stack in order until the need is met. Example: needing 6 from
     * stacks of 4 and 5 removes 4 and then 2. The caller has already checked that the total is
     * sufficient.
     */
    private static void consumeStones(int[] stones, int needed) throws Exception {
        int count = stones[REFINE_ACTION];
        for (int i = 0; i < count && needed > 0; i++) {
            int amount = Math.min(needed, stones[REMOVE_GEM_ACTION + i * REMOVE_GEM_ACTION + REFINE_ACTION]);
            Inventory.removeItem(stones[REMOVE_GEM_ACTION + i * REMOVE_GEM_ACTION], amount);
            needed -= amount;
        }
    }

    /**
     * Returns false and writes nothing when the option list is already full.
     */
    private static boolean appendOption(KhanhNguyen9872.Character player, int slot, int optionType, int value) throws Exception {
        int count = player.slotCounts[slot] & 255;
        if (count >= player.slotTypes[slot].length) {
            return false;
        }
        player.slotTypes[slot][count] = (byte) optionType;
        player.slotValues[slot][count] = value;
        player.slotCounts[slot] = (byte) (count + 1);
        return true;
    }

    /**
     * Returns the first matching index, or -1 when the slot has no option of that type.
     */
    private static int findOptionIndex(byte[] counts, byte[][] types, int slot, int optionType) {
        int count = counts[slot] & 255;
        for (int i = 0; i < count; i++) {
            if ((types[slot][i] & 255) == optionType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing table row yields -1, which never equals 8 and is never 8 or more, so callers treat
     * the option as a non-stat.
     */
    private static int lookupItemValue(int optionType) throws Exception {
        PackedValues fields = itemOptionTable.find(optionType);
        return fields == null ? -1 : fields.intAt(1);
    }

    /**
     * A negative item id marks an empty bag slot.
     */
    private static boolean isValidItemSlot(KhanhNguyen9872.Character player, int slot) {
        return slot >= 0 && slot < player.itemIds.length && player.itemIds[slot] >= 0;
    }

    /**
     * The even types 0–8 are accepted. isRefinableType covers the odd types 3–9, and type 1 is
     * checked separately by the callers.
     */
    private static boolean isTransferableType(int type) {
        return type == 0 || type == 2 || type == 4 || type == 6 || type == 8;
    }

    private static boolean isRefinableType(int type) {
        return type == 3 || type == 5 || type == 7 || type == 9;
    }

    /**
     * The bounds are inclusive: the span is max - min + 1, and reversed bounds collapse to min.
     */
    private static int randomBetween(int min, int max) {
        if (max < min) {
            max = min;
        }
        return min + KhanhNguyen9872.nextRandom(max - min + REFINE_ACTION);
    }

    /**
     * Sends inventory sub-code 3 followed by the slot, truncated to a byte.
     */
    private static void sendItemUpdate(int slot) throws Exception {
        Inventory.sendInventoryPacket(new byte[] { 3, (byte) slot });
    }

    /**
     * Sends packet 126 with a single zero byte.
     */
    private static void sendRefresh() {
        KhanhNguyen9872.enqueuePacket((byte) FEATURE_REFRESH_PACKET, new byte[1]);
    }

    /**
     * The body is the result type, then the wallet amounts, then the equipment's level byte, sent
     * as packet 21.
     */
    private static void sendTransferPacket(int resultType, int slot) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(14);
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeByte(resultType);
        CurrencyWallet.writeAmounts(output);
        output.writeByte(player.slotLevels[slot]);
        output.flush();
        KhanhNguyen9872.enqueuePacket((byte) GEM_RESULT_PACKET, bytes.toByteArray());
    }

    /**
     * This reuses packet id 124. The level byte is appended only when the result type is 1.
     */
    private static void sendRefinePacket(int resultType, int slot) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(14);
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeByte(resultType);
        CurrencyWallet.writeAmounts(output);
        if (resultType == 1) {
            output.writeByte(player.slotLevels[slot]);
        }
        output.flush();
        KhanhNguyen9872.enqueuePacket((byte) GEM_ACTION, bytes.toByteArray());
    }

    /**
     * The level is clamped to 1..10 and mapped to index level - 1. Example: level 3 gives 2400000.
     */
    private static int getLevelCost(int level) {
        int[] costs = new int[] { 800000, 1600000, 2400000, 3200000, 4800000, 7200000, 10800000, 15600000, 20100000, 28100000 };
        if (level < REFINE_ACTION) {
            level = REFINE_ACTION;
        }
        if (level > costs.length) {
            level = costs.length;
        }
        return costs[level - REFINE_ACTION];
    }
}
