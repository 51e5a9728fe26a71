/*
 * Handles several special items and keeps a 64-bit stored experience value split across two int
 * quest-flag slots, plus a bag-tier counter in a third slot. useItem dispatches by item id and
 * returns true for every id it recognises, including refused uses. drainStoredExp,
 * convertStoredExp and flushStoredExp move experience between player.sessionStart and the stored
 * value. drainStoredExp and flushStoredExp report the amount released in a packet of type 71, and
 * convertStoredExp spends one secondary-status charge per call. travelTo runs a chain of checks
 * before asking resolveTravel. isTownMap combines fixed map ids with column 9 of the offline "map"
 * table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class SpecialItemHandler {

    static final int XP_LOW_SLOT = 105;
    static final int XP_HIGH_SLOT = 106;
    /**
     * Holds how many cloth bags have been used, which is also the index of the next bag item
     * required.
     */
    static final int BAG_COUNT_SLOT = 107;

    private static final int YEN_REWARD_ITEM_ID = 38;
    private static final int CLEAR_MINOR_EXP_ID = 254;
    private static final int CLEAR_MAJOR_EXP_ID = 255;
    private static final int CLEAR_EXP_ID = 256;
    private static final int PK_POINT_ITEM_ID = 257;
    private static final int TELEPORT_ITEM_ID = 279;
    private static final int RESET_ITEM_ID = 477;
    private static final int ROUTE_ITEM_ID = 1208;

    /**
     * Parallel arrays: tier i requires item BAG_ITEM_IDS[i] and adds BAG_CAPACITY_STEPS[i] slots.
     * Starting from 30, using all six bags reaches 120.
     */
    private static final int[] BAG_ITEM_IDS = new int[]{215, 229, 283, 801, 1094, 1158};
    private static final int[] BAG_CAPACITY_STEPS = new int[]{6, 6, 12, 24, 24, 18};

    private static final OfflineTable mapTable = new OfflineTable("map");

    private SpecialItemHandler() {
    }

    static boolean useItem(int slot, int itemId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (itemId == RESET_ITEM_ID) {
            KhanhNguyen9872.delayedSave(150000000L);
            KhanhNguyen9872.refreshState();
            return true;
        }
        if (itemId == CLEAR_MINOR_EXP_ID || itemId == CLEAR_MAJOR_EXP_ID || itemId == CLEAR_EXP_ID) {
            // Item 254 works only below level 30 and item 255 only below level 60; item 256 has no
            // level limit.
            if (itemId == CLEAR_MINOR_EXP_ID && player.level >= 30) {
                KhanhNguyen9872.sendMessage("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 x\u00f3a kinh nghi\u1ec7m \u00e2m d\u01b0\u1edbi c\u1ea5p 30");
                return true;
            }
            if (itemId == CLEAR_MAJOR_EXP_ID && player.level >= 60) {
                KhanhNguyen9872.sendMessage("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 x\u00f3a kinh nghi\u1ec7m \u00e2m d\u01b0\u1edbi c\u1ea5p 60");
                return true;
            }
            flushStoredExp();
            Inventory.removeItem(slot, 1);
            KhanhNguyen9872.sendCommand("\u0110\u00e3 x\u00f3a kinh nghi\u1ec7m \u00e2m");
            return true;
        }
        if (itemId == PK_POINT_ITEM_ID) {
            if (ServerMessageHandler.getSecondaryStatus(player) == 0) {
                KhanhNguyen9872.sendCommand("\u0110i\u1ec3m hi\u1ebfu chi\u1ebfn c\u1ee7a b\u1ea1n \u0111\u00e3 b\u1eb1ng 0.");
                return true;
            }
            if (isRestrictedMap(player.mapId)) {
                KhanhNguyen9872.sendCommand("Kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng v\u1eadt ph\u1ea9m n\u00e0y t\u1ea1i \u0111\u00e2y.");
                return true;
            }
            // The status drops by 5, and the message reads it back afterwards, so it shows the
            // value after the change.
            ServerMessageHandler.adjustSecondaryStatus(-5);
            KhanhNguyen9872.sendCommand(new StringBuffer("\u0110i\u1ec3m hi\u1ebfu chi\u1ebfn c\u1ee7a b\u1ea1n c\u00f2n ")
                    .append(ServerMessageHandler.getSecondaryStatus(player)).append(" \u0111i\u1ec3m").toString());
            Inventory.removeItem(slot, 1);
            return true;
        }
        if (itemId == TELEPORT_ITEM_ID) {
            KhanhNguyen9872.sendTextShort("Nh\u1eadp t\u00ean ng\u01b0\u1eddi c\u1ea7n t\u1edbi", 1);
            return true;
        }
        if (itemId == YEN_REWARD_ITEM_ID) {
            // Pays 1000 + nextRandom(19001), which is 1000..20000 if nextRandom returns 0..n-1,
            // and shows it with dot grouping, for example 12345 as "12.345".
            int amount = 1000 + KhanhNguyen9872.nextRandom(19001);
            CurrencyWallet.addAmountB(amount);
            KhanhNguyen9872.sendCommand(new StringBuffer("B\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c ")
                    .append(formatWithDots(amount)).append(" y\u00ean").toString());
            Inventory.removeItem(slot, 1);
            return true;
        }
        if (bagIndexOf(itemId) >= 0) {
            useClothBag(slot, itemId);
            return true;
        }
        if (itemId == ROUTE_ITEM_ID) {
            // One item is removed only when findItemSlot finds a slot; the branch returns true
            // either way.
            if (Inventory.findItemSlot() >= 0) {
                Inventory.removeItem(slot, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Takes as much of amount as is stored and returns what is left. With 300 stored, an amount of
     * 500 empties the store and returns 200, while an amount of 100 leaves 200 stored and returns
     * 0. A non-positive amount, or an empty store, is returned unchanged with no packet.
     */
    static long drainStoredExp(long amount) throws Exception {
        if (amount <= 0L) {
            return amount;
        }
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        long stored = getStoredExp(player);
        if (stored <= 0L) {
            return amount;
        }
        long removed = amount < stored ? amount : stored;
        setStoredExp(player, stored - removed);
        sendExpPacket(removed);
        KhanhNguyen9872.markDirty();
        return amount - removed;
    }

    // The stored value is split over two int slots: low word and high word.
    static long getStoredExp(KhanhNguyen9872.Character player) {
        // A missing player, or a flag array too short to hold the high slot, reads as 0.
        if (player == null || player.questFlags.length <= XP_HIGH_SLOT) {
            return 0L;
        }
        long value = ((long) player.questFlags[XP_HIGH_SLOT] << 32)
                | (player.questFlags[XP_LOW_SLOT] & 0xFFFFFFFFL);
        // A combined value with its top bit set would be negative, so it is clamped to 0.
        return value < 0L ? 0L : value;
    }

    /**
     * Negative input is stored as 0. For example, 5,000,000,000 splits into high word 1 and low
     * word 705,032,704, and the unsigned shift keeps the high word free of sign bits.
     */
    static void setStoredExp(KhanhNguyen9872.Character player, long value) {
        if (player == null) return;
        if (value < 0L) value = 0L;
        player.questFlags[XP_LOW_SLOT] = (int) value;
        player.questFlags[XP_HIGH_SLOT] = (int) (value >>> 32);
    }

    /**
     * Each charge is worth 2% of span, with at most 5 charges (10%) counted, but only one charge
     * is spent per call. With span 1000 and 3 charges the gain is 60. The gain first comes out of
     * sessionStart above floor. If floor is 10,000 and sessionStart is 10,040, sessionStart drops
     * to 10,000 and the 20 still owed is added to the stored value, capped at span / 2.
     */
    static void convertStoredExp() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int charges = ServerMessageHandler.getSecondaryStatus(player);
        if (charges <= 0) {
            return;
        }
        long floor = KhanhNguyen9872.expFloorForLevel(player.level);
        long span = KhanhNguyen9872.getExpAtLevel(player.level);
        int include = charges > 5 ? 5 : charges;
        // Dividing and taking the remainder separately gives span * include / 50 without forming
        // span * include, which could overflow a long.
        long gain = (span / 50L) * include + ((span % 50L) * include) / 50L;
        long current = player.sessionStart > floor ? player.sessionStart - floor : 0L;
        if (current >= gain) {
            player.sessionStart -= gain;
            // When sessionStart covers the whole gain, any previously stored amount is cleared.
            setStoredExp(player, 0L);
        } else {
            player.sessionStart = floor;
            long remain = gain - current;
            long stored = getStoredExp(player);
            // This add saturates at Long.MAX_VALUE instead of wrapping; the span / 2 cap is
            // applied afterwards.
            long sum = remain > Long.MAX_VALUE - stored ? Long.MAX_VALUE : stored + remain;
            long limit = span / 2L;
            if (sum > limit) sum = limit;
            setStoredExp(player, sum);
        }
        ServerMessageHandler.adjustSecondaryStatus(-1);
        KhanhNguyen9872.markDirty();
    }

    /**
     * Resets the stored value and derives the bag tier from the current bag size. A 42-slot bag
     * gives tier 2 (30 + 6 + 6).
     */
    static void initStoredState(KhanhNguyen9872.Character player) {
        setStoredExp(player, 0L);
        player.questFlags[BAG_COUNT_SLOT] = bagTierForSize(player.itemIds.length);
    }

    /**
     * Returns true only when resolveTravel returns 1, and only then records the travel time. The
     * checks run in order: travel lock, blank name, town map, item or level, own name, then a
     * 20-second cooldown.
     */
    static boolean travelTo(String name) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (player.travelLocked) {
            return false;
        }
        String targetName = name == null ? "" : name.trim();
        if (targetName.length() == 0) {
            return false;
        }
        if (isTownMap(player.mapId)) {
            KhanhNguyen9872.sendCommand("Kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng t\u00ednh n\u0103ng n\u00e0y.");
            return false;
        }
        // Travel is blocked only when the player has no teleport item and is below level 10, so
        // level 10 and above can travel without one.
        if (Inventory.countItem(TELEPORT_ITEM_ID) == 0 && player.level < 10) {
            KhanhNguyen9872.sendCommand("\u0110\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng n\u00e0y b\u1ea1n ph\u1ea3i c\u00f3 V\u1ea1n bi\u1ebfn l\u1ec7nh.");
            return false;
        }
        if (targetName.equals(player.playerName)) {
            KhanhNguyen9872.sendCommand("Kh\u00f4ng th\u1ec3 d\u1ecbch chuy\u1ec3n \u0111\u1ebfn ch\u00ednh m\u00ecnh.");
            return false;
        }
        long now = System.currentTimeMillis();
        // Integer division truncates, so 19.9 s counts as 19 and is still refused; at 7 s the
        // message shows 13 seconds left.
        long elapsed = (now - player.lastTravelTime) / 1000L;
        if (elapsed < 20L) {
            KhanhNguyen9872.sendCommand(new StringBuffer("Ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng sau ")
                    .append(20L - elapsed).append(" gi\u00e2y").toString());
            return false;
        }
        int result = BossSaveStore.resolveTravel(targetName);
        if (result == 1) {
            player.lastTravelTime = now;
            return true;
        }
        if (result == -1) {
            KhanhNguyen9872.sendCommand("Kh\u00f4ng th\u1ec3 t\u1edbi \u0111\u00e2y.");
        } else if (result == -2) {
            KhanhNguyen9872.sendCommand("Kh\u00f4ng th\u1ec3 t\u1edbi khu v\u1ef1c n\u00e0y.");
        } else {
            KhanhNguyen9872.sendCommand("Hi\u1ec7n t\u1ea1i ng\u01b0\u1eddi n\u00e0y kh\u00f4ng online ho\u1eb7c kh\u00f4ng t\u1ed3n t\u1ea1i.");
        }
        return false;
    }

    static boolean isTownMap(int mapId) throws Exception {
        // The fixed ids include the range 130..133. Any other map falls back to the table, where a
        // missing row reads as type 0 and so is not a town.
        if (mapId == 111 || mapId == 129 || mapId == 149 || mapId == 160
                || mapId == 0 || mapId == 56 || mapId == 73 || mapId == 112
                || mapId == 161 || mapId == 168 || (mapId >= 130 && mapId <= 133)) {
            return true;
        }
        PackedValues row = mapTable.find(mapId);
        int type = row == null ? 0 : row.intAt(9);
        return type == 2 || type == 3 || type == 4;
    }

    /**
     * Sends the whole stored amount, even when it is 0, and always leaves the stored value at
     * zero.
     */
    private static void flushStoredExp() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        long amount = getStoredExp(player);
        setStoredExp(player, 0L);
        sendExpPacket(amount);
        KhanhNguyen9872.markDirty();
    }

    /**
     * The packet body is the amount as an 8-byte big-endian long.
     */
    private static void sendExpPacket(long amount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeLong(amount);
        output.flush();
        KhanhNguyen9872.enqueuePacket((byte) 71, bytes.toByteArray());
    }

    private static boolean isRestrictedMap(int mapId) {
        // && binds tighter than ||, so this tests the ranges 134..138 and 162..165.
        return mapId >= 134 && mapId <= 138 || mapId >= 162 && mapId <= 165;
    }

    private static int bagIndexOf(int itemId) {
        for (int idx = 0; idx < BAG_ITEM_IDS.length; idx++) {
            if (BAG_ITEM_IDS[idx] == itemId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Bags must be used in tier order. A negative tier counter is treated as 0, and the counter
     * moves forward only after hasRoomFor accepts the new size.
     */
    private static void useClothBag(int slot, int itemId) throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        int tier = player.questFlags[BAG_COUNT_SLOT];
        if (tier < 0) tier = 0;
        if (tier >= BAG_ITEM_IDS.length) {
            KhanhNguyen9872.sendCommand("B\u1ea1n \u0111\u00e3 s\u1eed d\u1ee5ng t\u1ea5t c\u1ea3 c\u00e1c lo\u1ea1i t\u00fai v\u1ea3i.");
            return;
        }
        if (BAG_ITEM_IDS[tier] != itemId) {
            KhanhNguyen9872.sendCommand(new StringBuffer("H\u00e3y d\u00f9ng s\u1eed d\u1ee5ng ")
                    .append(Inventory.itemName(BAG_ITEM_IDS[tier])).toString());
            return;
        }
        int newSize = player.itemIds.length + BAG_CAPACITY_STEPS[tier];
        if (!Inventory.hasRoomFor(newSize)) {
            return;
        }
        // The current player is fetched again after hasRoomFor, and the tier is written to the
        // player returned now.
        player = KhanhNguyen9872.currentPlayer();
        player.questFlags[BAG_COUNT_SLOT] = tier + 1;
        Inventory.applyBagToSlot(player, slot);
        // The packet carries the new size and the slot, each cast to a byte, after the fixed byte
        // -91.
        KhanhNguyen9872.enqueuePacket((byte) -30, new byte[]{-91, (byte) newSize, (byte) slot});
        KhanhNguyen9872.markDirty();
        KhanhNguyen9872.refreshState();
    }

    // Base bag size is 30; each used bag tier adds its capacity step.
    private static int bagTierForSize(int size) {
        int tier = 0;
        int capacity = 30;
        while (tier < BAG_CAPACITY_STEPS.length && capacity + BAG_CAPACITY_STEPS[tier] <= size) {
            capacity += BAG_CAPACITY_STEPS[tier];
            tier++;
        }
        return tier;
    }

    /**
     * Inserts a dot before every group of three digits counted from the right, so 1234567 becomes
     * "1.234.567" and 999 stays "999".
     */
    private static String formatWithDots(long value) {
        String raw = String.valueOf(value);
        StringBuffer out = new StringBuffer(raw.length() + raw.length() / 3);
        for (int idx = 0; idx < raw.length(); idx++) {
            if (idx > 0 && (raw.length() - idx) % 3 == 0) {
                out.append('.');
            }
            out.append(raw.charAt(idx));
        }
        return out.toString();
    }
}
