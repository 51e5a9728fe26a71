/*
 * Adds holiday decorations to map data and runs the NPC menus that trade collected items for
 * rewards. decorateTree walks the same map packet layout as the event code and appends 6-byte
 * decoration entries for the current map, along with any that MidAutumnEvent supplies. The
 * give*Task methods open menus, and completeTask later receives the chosen option id. completeTask
 * checks the npc against the option and calls placeOrnament or giveLuckAxe, which check bag space
 * and the required item before spending it on a roll looked up in DropManager.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

final class ChristmasTreeData {
    static final int npcIdFirst = 14;
    static final int npcIdSecond = 15;
    static final int npcIdThird = 16;
    static final int guideNpcId = 38;
    static final int cakeNpcId = 42;

    private static final int ornamentItemId = 908;   // Dế Ngọc
    private static final int secondOrnamentItemId = 909;   // Bọ Vàng
    private static final int luckyItemId = 906;

    private static final int alertNpcId = 33;
    private static final int costLimit = 5000000;
    private static final int maxCount = 10;

    private static final long oneDayMillis = 86400000L;
    private static final long thirtyDaysMillis = 2592000000L;

    /**
     * Parallel arrays: entry i places a decoration on map decorKinds[i] using decorSlotA[i] and
     * decorSlotB[i], so map 22, listed three times, gets three decorations.
     */
    private static final int[] decorKinds = new int[]{
            72, 72, 27, 27, 1, 1, 22, 22, 22, 10, 32, 17, 38, 43, 48, 162, 138
    };
    private static final short[] decorSlotA = new short[]{
            1426, 705, 502, 1621, 1207, 227, 1330, 2051, 494, 621, 1804, 320, 626, 360, 921, 583, 611
    };
    private static final short[] decorSlotB = new short[]{
            552, 672, 408, 384, 168, 408, 192, 264, 216, 288, 384, 288, 312, 360, 408, 408, 312
    };

    /**
     * Option ids passed to BattleMenu.openMenu and matched back in completeTask.
     */
    private static final int taskIdGuide = 42001;
    private static final int taskIdCake = 42002;
    private static final int taskIdOrnamentA = 42003;
    private static final int taskIdOrnamentB = 42004;

    private ChristmasTreeData() {
    }

    static void initialize() {
    }

    /**
     * Returns the input unchanged when the map has no decorations or any offset runs past the
     * data. The walk goes header length, then the 8-byte block, then the 23-byte monster records,
     * then a byte that must be 0, then the count of 6-byte entries.
     */
    static byte[] decorateTree(byte[] data, int mapId) throws Exception {
        int extraCount = countDecorKind(mapId) + MidAutumnEvent.countExtraEntries(mapId);
        if (extraCount == 0 || data == null || data.length < 12) {
            return data;
        }

        int offset = (data[4] & 255) << 8 | data[5] & 255;
        offset += 7;
        offset += 4;
        if (offset < 0 || offset >= data.length) {
            return data;
        }

        int size = 1 + (data[offset] & 255) * 8;
        offset += size;
        if (offset < 0 || offset >= data.length) {
            return data;
        }

        size = 1 + (data[offset] & 255) * 23;
        offset += size;
        if (offset < 0 || offset >= data.length) {
            return data;
        }

        // Only a zero byte here is handled; any other value leaves the data unchanged.
        size = data[offset] & 255;
        if (size != 0) {
            return data;
        }

        int countIndex = offset + 1;
        if (countIndex < 0 || countIndex >= data.length) {
            return data;
        }

        int entryCount = data[countIndex] & 255;
        int tailStart = countIndex + 1 + entryCount * 6;
        // The new count must still fit its one-byte field, so 250 existing entries plus 6 extras
        // leave the data unchanged.
        if (tailStart < 0 || tailStart > data.length || entryCount + extraCount > 255) {
            return data;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + extraCount * 6);
        DataOutputStream out = new DataOutputStream(buffer);
        out.write(data, 0, countIndex);
        out.writeByte(entryCount + extraCount);
        // Existing entries stay ahead of the new ones.
        out.write(data, countIndex + 1, entryCount * 6);

        for (int index = 0; index < decorKinds.length; index++) {
            if (decorKinds[index] == mapId) {
                // Each decoration is 6 bytes: a zero byte, two big-endian shorts from the slot
                // tables and a final byte 38, matching the 6-byte stride used for entryCount.
                out.writeByte(0);
                out.writeShort(decorSlotA[index]);
                out.writeShort(decorSlotB[index]);
                out.writeByte(38);
            }
        }

        // MidAutumnEvent must write exactly as many entries as countExtraEntries reported, because
        // the count byte is already written.
        MidAutumnEvent.writeExtraEntries(out, mapId);
        out.write(data, tailStart, data.length - tailStart);
        out.flush();
        return buffer.toByteArray();
    }

    private static int countDecorKind(int mapId) {
        int count = 0;
        for (int index = 0; index < decorKinds.length; index++) {
            if (decorKinds[index] == mapId) {
                count++;
            }
        }
        return count;
    }

    static void giveGuideTask(int npcId) throws Exception {
        BattleMenu.openMenu(npcId, new String[]{"Hướng dẫn"}, new int[]{taskIdGuide});
    }

    static void giveCakeTask(int npcId) throws Exception {
        BattleMenu.openMenu(npcId, new String[]{"Cho ăn kem"}, new int[]{taskIdCake});
    }

    /**
     * Any npc outside 14-16 gets an empty menu.
     */
    static void giveOrnamentTasks(int npcId) throws Exception {
        if (!isOrnamentNpc(npcId)) {
            BattleMenu.openMenu(npcId, new String[0], new int[0]);
            return;
        }
        BattleMenu.openMenu(npcId, new String[]{"Dế Ngọc", "Bọ Vàng"}, new int[]{taskIdOrnamentA, taskIdOrnamentB});
    }

    /**
     * Returns true once the option is handled for the right npc, even when the reward step then
     * stops with a message; returns false for unknown ids or the wrong npc.
     */
    static boolean completeTask(int npcId, int taskId) throws Exception {
        if (taskId == taskIdGuide) {
            if (npcId != guideNpcId) {
                return false;
            }
            KhanhNguyen9872.sendNamedPair(
                    "Hướng dẫn",
                    "Để nhận thưởng tại cây thông may mắn, các bạn cần phải có Quà Trang Trí, với mỗi Quà Trang trí đặt tại cây thông bạn sẽ nhận thêm được một phần thưởng kinh nghiệm cùng với một phần quà ngẫu nhiên."
            );
            return true;
        }

        if (taskId == taskIdCake) {
            if (npcId != cakeNpcId) {
                return false;
            }
            giveLuckAxe();
            return true;
        }

        if (taskId == taskIdOrnamentA) {
            if (!isOrnamentNpc(npcId)) {
                return false;
            }
            placeOrnament(npcId, ornamentItemId, 1);
            return true;
        }

        if (taskId == taskIdOrnamentB) {
            if (!isOrnamentNpc(npcId)) {
                return false;
            }
            placeOrnament(npcId, secondOrnamentItemId, 2);
            return true;
        }

        return false;
    }

    /**
     * Trades one ornament item for a timed reward from the "LINH_VAT" roll; tier 2 gets a longer
     * range and a chance of no expiry.
     */
    private static void placeOrnament(int npcId, int itemId, int tier) throws Exception {
        if (QuestManager.getFreeSlots() < 1) {
            BattleMenu.sendMessage(npcId, "Hành trang của bạn không có đủ chỗ trống");
            return;
        }

        int slot = findItemSlot(itemId);
        if (slot < 0) {
            BattleMenu.sendMessage(npcId, "Hãy tìm linh vật rồi đến gặp ta");
            return;
        }

        int rollId = DropManager.lookupRoll("LINH_VAT");
        if (rollId < 0) {
            return;
        }

        // The duration is 1 + nextRandom(2) months of 30 days, or 1 + nextRandom(3) for tier 2; if
        // nextRandom returns 1, that is 2 × 2592000000 ms.
        long months = 1 + KhanhNguyen9872.nextRandom(tier == 2 ? 3 : 2);
        long duration = months * 2592000000L;
        long expiresAt = System.currentTimeMillis() + duration;
        // A tier-2 reward is sometimes permanent
        if (tier == 2 && KhanhNguyen9872.nextRandom(10) == 9) {
            expiresAt = -1L;
        }

        if (!LunarNewYearEvent.giveItemUntil(rollId, expiresAt)) {
            return;
        }

        // The ornament is removed only after giveItemUntil succeeds, so a failed grant keeps the
        // item.
        Inventory.removeItem(slot, 1);
    }

    private static boolean isOrnamentNpc(int npcId) {
        if (npcId != npcIdFirst && npcId != npcIdSecond && npcId != npcIdThird) {
            return false;
        }
        return true;
    }

    /**
     * Trades one item 906 for a roll from "BUA_MAY_MAN"; the player needs level 20 and a free
     * slot.
     */
    private static void giveLuckAxe() throws Exception {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        if (QuestManager.getFreeSlots() < 1) {
            KhanhNguyen9872.sendMessage("Hành trang không còn chỗ trống.");
            return;
        }

        if (player.level < 20) {
            BattleMenu.sendMessage(42, "Bạn còn chưa đạt cấp 20");
            return;
        }

        int slot = findItemSlot(luckyItemId);
        if (slot < 0) {
            BattleMenu.sendMessage(alertNpcId, new StringBuffer("Không đủ ").append(Inventory.getItemName(luckyItemId)).toString());
            return;
        }

        // Stops unless exactly one item was removed.
        if (Inventory.removeItem(slot, 1) != 1) {
            return;
        }

        KhanhNguyen9872.delayedSave(50000000L);
        int rollId = DropManager.lookupRoll("BUA_MAY_MAN");
        if (rollId < 0) {
            return;
        }
        LunarNewYearEvent.giveItem(rollId);
    }

    /**
     * Ids and counts are compared as unsigned 16-bit values; the first slot with a positive count
     * wins.
     */
    private static int findItemSlot(int itemId) {
        KhanhNguyen9872.Character player = KhanhNguyen9872.currentPlayer();
        for (int index = 0; index < player.itemIds.length; index++) {
            if ((player.itemIds[index] & '\uffff') == itemId && (player.itemCounts[index] & '\uffff') > 0) {
                return index;
            }
        }
        return -1;
    }
}
