/*
 * Tests fishing through GameClient. toTheFishingVillage logs in the shared level 20 character,
 * empties its bag and travels to map 32 by NPC 7's menu. Tests then use rods and catches with
 * command 11, pick NPC entries and check Inventory counts and character fields. give returns the
 * slot addItem filled, and that slot is what command 11 uses. reelUntilACatch repeats casts until
 * one of items 598-600 is held.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FishingJobTest {
    /**
     * The class's level 20 character (the accounts stay in memory for the whole test run, so it is
     * made once) with an empty bag, walked to the fishing village (map 32) through NPC 7's travel
     * menu.
     */
    private static GameClient toTheFishingVillage() throws Exception {
        GameClient client = GameClient.start();
        if (!client.login().text().contains("fisher")) {
            client.create("fisher", 0, 20);
        }
        client.enter("fisher");
        for (int i = 0; i < GameClient.me().itemIds.length; i++) {
            Inventory.clearSlot(GameClient.me(), i);
        }
        // Level is set to 20 on every entry, not only at creation, before the travel pick.
        GameClient.me().level = 20;
        choose(client, 7, 4);
        client.await(-18);
        assertEquals(32, GameClient.me().mapId);
        return client;
    }

    /**
     * Sends one pick and waits for nothing after it; callers await the reply they expect.
     */
    private static void choose(GameClient client, int npc, int entry) {
        client.send(40, GameClient.s(npc));
        client.await(63);
        client.send(29, GameClient.b(npc), GameClient.b(entry));
    }

    private static int give(int item, int count) {
        return Inventory.addItem(item, count, false, (byte) 0, (byte) 0);
    }

    /** Reels in with the gold rod (a lure in the bag) until something bites; returns the catch's item id. */
    private static int reelUntilACatch(GameClient client, int rod) {
        // At most 60 casts. Each waits for the casting message and then the next -24 message that
        // differs from it, then checks items 598, 599 and 600 in order.
        for (int cast = 0; cast < 60; cast++) {
            client.send(11, GameClient.b(rod));
            client.awaitText("Đang thả câu");
            client.await(f -> f.command == -24 && !f.text().contains("Đang thả câu"));
            for (int fish = 598; fish <= 600; fish++) {
                if (Inventory.countItem(fish) > 0) {
                    return fish;
                }
            }
        }
        throw new AssertionError("nothing bit in 60 casts");
    }

    @Test
    void aCatchFeedsTheClanPetChosenInTheMenu() throws Exception {
        GameClient client = toTheFishingVillage();
        // Row 384 at x 2000 is water, where the gold rod can be cast.
        client.send(1, GameClient.s(2000), GameClient.s(384));
        // 60 gold rods (597) and 60 of item 603; rod holds the slot to use.
        int rod = give(597, 60);
        give(603, 60);
        int fish = reelUntilACatch(client, rod);
        assertEquals(1, Inventory.countItem(fish));

        // the pets are the clan's: both hatched, so the catch asks which one eats it
        GameClient.me().questFlags[0] = 1;
        GameClient.me().pets[0] = -1L;
        GameClient.me().pets[1] = -1L;
        client.send(11, GameClient.b(slotOf(fish)));
        GameClient.Frame menu = client.await(63);
        assertTrue(menu.text().contains("Hải mã") && menu.text().contains("Dị long"));
        // the choice: header 0, then the index of the chosen name
        client.send(29, GameClient.b(0), GameClient.b(1), GameClient.b(0));
        client.settle();
        assertEquals(0, Inventory.countItem(fish));
        // Index 1 was chosen, so only pet 1's exp rises and pet 0's stays 0.
        assertTrue(Fishing.getExp(GameClient.me(), 1) > 0);
        assertEquals(0, Fishing.getExp(GameClient.me(), 0));
    }

    private static int slotOf(int item) {
        KhanhNguyen9872.Character me = GameClient.me();
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] >= 0 && (me.itemIds[i] & 0xFFFF) == item) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void theFishermanBuysTheSummerFish() throws Exception {
        GameClient client = toTheFishingVillage();
        choose(client, 18, 0);
        client.await(63);
        give(897, 3);
        // Outside event 5, entry 2 of NPC 18's menu refuses to buy and keeps the fish.
        client.send(29, GameClient.b(18), GameClient.b(2));
        client.awaitText("Ta chỉ thu mua cá trong sự kiện hè.");

        EventCalendar.activateEvent5();
        int yen = GameClient.me().amountB;
        choose(client, 18, 0);
        client.await(63);
        client.send(29, GameClient.b(18), GameClient.b(2));
        client.await(92);
        // Sells 2 of the 3, leaving 1. Each koi pays 1600 to 2600, so two pay between 3200 and
        // 5200.
        client.send(92, GameClient.s(9999), "2");
        client.awaitText("Bạn nhận được");
        assertEquals(1, Inventory.countItem(897));
        int price = GameClient.me().amountB - yen;
        assertTrue(price >= 2 * 1600 && price <= 2 * 2600, "two koi at 80% to 130% of 2000: " + price);
    }

    @Test
    void rodsNeedWaterBaitRoomAndAClan() throws Exception {
        GameClient client = toTheFishingVillage();
        int rod = give(548, 5);
        // Away from water the plain rod is refused and nothing is spent.
        client.send(11, GameClient.b(rod));
        client.awaitText("Hãy đứng chỗ có nước để câu");
        assertEquals(5, Inventory.countItem(548));

        client.send(1, GameClient.s(2000), GameClient.s(384));
        int goldRod = give(597, 5);
        client.send(11, GameClient.b(goldRod));
        // At water but with no 603 in the bag, the gold rod is refused with a -24 message, and all
        // 5 rods stay.
        client.await(f -> f.command == -24 && f.text().contains("mồi"));
        assertEquals(5, Inventory.countItem(597));

        // the plain rod pulls up a stone after its three seconds
        client.send(11, GameClient.b(rod));
        client.awaitText("Đang câu cá");
        // One plain rod is spent per cast: 5 becomes 4.
        assertEquals(4, Inventory.countItem(548));
        // Polls for up to 5 seconds until any of items 6 to 10 appears.
        long end = System.currentTimeMillis() + 5000;
        while (Inventory.countItem(6) + Inventory.countItem(7) + Inventory.countItem(8) + Inventory.countItem(9)
                + Inventory.countItem(10) == 0 && System.currentTimeMillis() < end) {
            client.settle();
        }
        assertTrue(Inventory.countItem(6) + Inventory.countItem(7) + Inventory.countItem(8) + Inventory.countItem(9)
                + Inventory.countItem(10) > 0);

        // With questFlags[0] at 0, using fish 598 is refused and the fish kept.
        GameClient.me().questFlags[0] = 0;
        int fish = give(598, 1);
        client.send(11, GameClient.b(fish));
        client.awaitText("Hãy tham gia vào gia tộc để thực hiện");
        assertEquals(1, Inventory.countItem(598));

        KhanhNguyen9872.Character me = GameClient.me();
        // Fills every negative-id slot with 1250 so the bag is full. The next cast is then
        // refused, and the rod count stays 4.
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] < 0) {
                give(1250, 1);
            }
        }
        client.send(11, GameClient.b(rod));
        client.awaitText("Hành trang không còn chỗ trống.");
        assertEquals(4, Inventory.countItem(548));
    }
}
