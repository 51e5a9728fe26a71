/**
 * Redeems three kinds of collectible items. 100 old-book pages buy a rolled book, 1000 units of a
 * fragment id buy its mapped item, and a single book item buys a roll from its own named table.
 * useItem returns true for any id it dispatches. Each handler first needs a free inventory slot,
 * then grants through Inventory.addItem. The cost is removed only when the roll succeeds and
 * addItem returns a non-negative result, so a failed grant costs nothing.
 */
final class ItemUseHandler {

    private static final int LANG_BAO_ID = 535;
    private static final int KHI_BAO_ID = 536;
    private static final int OLD_BOOK_ID = 838;
    private static final int FRAGMENT_FIRST_ID = 1177;
    private static final int FRAGMENT_LAST_ID = 1190;

    /**
     * Indexed by itemId - 1177. The ids 1177..1190 give 14 indexes, matching the 14 entries. For
     * example, id 1180 maps to index 3, which is item 1167.
     */
    private static final short[] FRAGMENT_IDS = new short[]{
        1163, 1165, 1169, 1167, 1171, 1164, 1166, 1170,
        1168, 1172, 1173, 1174, 1175, 1176
    };

    private ItemUseHandler() {
    }

    static boolean useItem(int slot, int itemId) throws Exception {
        if (itemId == OLD_BOOK_ID) {
            redeemOldBook(slot);
            return true;
        }
        if (itemId >= FRAGMENT_FIRST_ID && itemId <= FRAGMENT_LAST_ID) {
            redeemFragments(slot, itemId);
            return true;
        }
        if (itemId == KHI_BAO_ID || itemId == LANG_BAO_ID) {
            useBookItem(slot, itemId);
            return true;
        }
        return false;
    }

    /**
     * Only checks for a free slot and reserves nothing; on false it has already shown the full-bag
     * message.
     */
    private static boolean hasInventorySpace() throws Exception {
        int space = Inventory.findFreeSlot(KhanhNguyen9872.currentPlayer().itemIds);
        if (space >= 0) {
            return true;
        }
        KhanhNguyen9872.sendMessage("H\u00e0nh trang kh\u00f4ng c\u00f2n ch\u1ed7 tr\u1ed1ng.");
        return false;
    }

    private static void redeemOldBook(int slot) throws Exception {
        if (!hasInventorySpace()) {
            return;
        }

        int quantity = KhanhNguyen9872.currentPlayer().itemCounts[slot] & 0xFFFF;
        if (quantity < 100) {
            KhanhNguyen9872.sendCommand("B\u1ea1n c\u1ea7n thu th\u1eadp \u0111\u1ee7 100 m\u1ea3nh s\u00e1ch c\u1ed5.");
            return;
        }

        // A negative roll index means nothing was drawn; the handler returns without removing any
        // pages.
        int bookIndex = DropManager.lookupRoll("SACH_VO_CONG_120");
        if (bookIndex < 0 || Inventory.addItem(bookIndex, 1, false, (byte) 0, (byte) 0) < 0) {
            return;
        }
        Inventory.removeItem(slot, 100);
    }

    private static void redeemFragments(int slot, int itemId) throws Exception {
        if (!hasInventorySpace()) {
            return;
        }

        int quantity = KhanhNguyen9872.currentPlayer().itemCounts[slot] & 0xFFFF;
        if (quantity < 1000) {
            KhanhNguyen9872.sendMessage("B\u1ea1n kh\u00f4ng \u0111\u1ee7 1000 m\u1ea3nh");
            return;
        }

        int returnItem = FRAGMENT_IDS[itemId - FRAGMENT_FIRST_ID] & 0xFFFF;
        // The granted item is sealed when nextRandom(3) returns 1, which is one case in three if
        // the result is uniform over 0..2.
        boolean sealed = KhanhNguyen9872.nextRandom(3) == 1;
        if (Inventory.addItem(returnItem, 1, sealed, (byte) 0, (byte) 0) < 0) {
            return;
        }
        Inventory.removeItem(slot, 1000);
    }

    private static void useBookItem(int slot, int itemId) throws Exception {
        if (!hasInventorySpace()) {
            return;
        }

        // Each of the two book items rolls from its own named table and costs one unit.
        int bookIndex = DropManager.lookupRoll(itemId == KHI_BAO_ID ? "KHI_BAO" : "LANG_BAO");
        if (bookIndex < 0 || Inventory.addItem(bookIndex, 1, false, (byte) 0, (byte) 0) < 0) {
            return;
        }
        Inventory.removeItem(slot, 1);
    }
}
