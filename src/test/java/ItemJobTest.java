/*
 * Runs the bag, box, item use, equipment and forging commands against a freshly started server,
 * one new character per test. Each test sends raw command packets through GameClient and waits for
 * the reply frame or a message text. It then checks the live character object that the server
 * changed in place. give() relies on Inventory.addItem returning the slot it filled, and that slot
 * index is what the packets name. Rules tests force edge cases by writing the character's fields
 * directly: a full bag, no money, a given level.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs 8 (bag and box), 9 (use items), 10 (equipment) and 11 (forge), with their rules. */
class ItemJobTest {
    /** A new character in a new world. */
    private static GameClient enter() throws Exception {
        // Every test gets a new store and a class-0, level-1 character named "ann".
        GameClient client = GameClient.play("ann");
        return client;
    }

    private static int give(int id, int count) {
        // The return value is used everywhere as the bag slot that received the item.
        return Inventory.addItem(id, count, false, (byte) 0, (byte) 0);
    }

    /**
     * Fills in place every empty (negative) slot of the given live array with id 214.
     * bagAndBoxRules shows that id cannot be sold, so nothing else in the test uses up the filler.
     */
    private static void fill(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                ids[i] = 214;
            }
        }
    }

    @Test
    void bagAndBox() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // The box (31) lists its ten starting potion stacks: the wallet int, the slot count, slot 0.
        client.send(31);
        // The reply reads as a 4-byte int, an unsigned slot count, and then the first slot's item
        // id as a short.
        GameClient.Frame box = client.await(31);
        java.io.DataInputStream in = box.in();
        in.readInt();
        assertEquals(30, in.readUnsignedByte());
        assertEquals(13, in.readShort());
        // Box slots 0 (id 13) and 5 (id 18) into the free bag slots 2 and 3, then bag slot 0
        // (id 17) into the box's first free slot 0.
        client.send(16, GameClient.b(0));
        // Reply 16 is {box slot, bag slot}: box slot 0 landed in bag slot 2, the first free one,
        // because slots 0 and 1 hold the starting potions.
        assertArrayEquals(new byte[] {0, 2}, client.await(16).bytes);
        client.send(16, GameClient.b(5));
        assertArrayEquals(new byte[] {5, 3}, client.await(16).bytes);
        assertEquals(13, me.itemIds[2]);
        assertEquals(18, me.itemIds[3]);
        client.send(17, GameClient.b(0));
        // Reply 17 is {bag slot, box slot}. Box slot 0 was emptied just before, so the 99 potions
        // of id 17 go there.
        assertArrayEquals(new byte[] {0, 0}, client.await(17).bytes);
        assertEquals(17, me.tempIds[0]);
        assertEquals(99, me.tempCounts[0]);
        // Sorting closes the gaps: the bag [-1, 22, 13, 18] and the box's slot 5.
        client.send(-30, GameClient.b(-107));
        client.await(-30, -107);
        assertEquals(22, me.itemIds[0]);
        assertEquals(18, me.itemIds[2]);
        assertEquals(-1, me.itemIds[3]);
        client.send(-30, GameClient.b(-106));
        client.await(-30, -106);
        assertEquals(19, me.tempIds[5]);
        assertEquals(22, me.tempIds[8]);
        assertEquals(-1, me.tempIds[9]);
        // 15 swaps two bag slots.
        client.send(15, GameClient.b(0), GameClient.b(1));
        client.await(15);
        assertEquals(13, me.itemIds[0]);
        assertEquals(22, me.itemIds[1]);
        // The moves are in the save: the accounts are read again from the RecordStore.
        client = GameClient.restart();
        client.login();
        client.enter("ann");
        me = GameClient.me();
        assertEquals(13, me.itemIds[0]);
        assertEquals(19, me.tempIds[5]);
    }

    @Test
    void bagAndBoxRules() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // Two stacks of the same potion join into one on 15.
        int other = give(17, 5);
        me.itemLocked[other] = true;
        client.send(15, GameClient.b(other), GameClient.b(0));
        client.await(15);
        assertEquals(-1, me.itemIds[other]);
        assertEquals(17, me.itemIds[0]);
        // 108 sells a slot for the item's value in yên; a quest item is not sold.
        int yen = me.amountB;
        client.send(108, GameClient.b(1));
        client.await(108);
        // Slot 1 holds the 99 starting MP potions (id 22): 99 × 800 = 79,200 yên added.
        assertEquals(yen + 99 * 800, me.amountB);
        assertEquals(-1, me.itemIds[1]);
        int quest = give(214, 1);
        client.send(108, GameClient.b(quest));
        // The refusal arrives only as message text, so it is matched in the frame's bytes.
        client.awaitText("không thể bán");
        assertEquals(214, me.itemIds[quest]);
        // A full bag takes nothing out of the box; a full box takes nothing from the bag.
        fill(me.itemIds);
        // The bag is full, so box slot 0 (still id 13 in this test) stays where it is.
        client.send(16, GameClient.b(0));
        client.awaitText("Hành trang không còn chỗ trống");
        assertEquals(13, me.tempIds[0]);
        // With the box full too, the move back the other way is refused and bag slot 0 keeps id
        // 17.
        fill(me.tempIds);
        client.send(17, GameClient.b(0));
        client.awaitText("Rương không còn chỗ trống");
        assertEquals(17, me.itemIds[0]);
    }

    @Test
    void useItems() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // An MP potion (id 22 in bag slot 1): MP up to the limit at once, one fewer potion.
        me.mp = 1;
        client.send(11, GameClient.b(1));
        client.await(11);
        assertTrue(me.mp > 1);
        assertEquals(98, me.itemCounts[1]);
        // An HP potion (id 17 in slot 0) heals over the next ticks.
        me.hp = 1;
        client.send(11, GameClient.b(0));
        client.await(11);
        assertEquals(98, me.itemCounts[0]);
        // Healing comes with a later -30/-122 frame, not with the use reply, so HP is checked only
        // after it.
        client.await(-30, -122);
        assertTrue(me.hp > 1);
        // A food item (type 18) starts its effect and takes the whole stack.
        int food = give(24, 3);
        client.send(11, GameClient.b(food));
        client.settle();
        assertEquals(-1, me.itemIds[food]);
        assertTrue(EffectManager.hasEffect(1));
        // An event item usable on any day: a baked mooncake gives exp (frame 5), one fewer cake.
        int cakes = give(918, 2);
        int level = me.level;
        client.send(11, GameClient.b(cakes));
        // The experience gain shows up as frame 5; the level check also proves it was enough to
        // level up from 1.
        client.await(5);
        assertEquals(1, me.itemCounts[cakes]);
        assertTrue(me.level > level);
        // An item with a choice: 300 paper scraps, the menu (63), the answer (29) picks the skill book.
        int scraps = give(251, 301);
        client.send(11, GameClient.b(scraps));
        assertTrue(client.await(63).text().contains("Sách kỹ năng sơ"));
        // The answer bytes pick the first offered choice, per the expected item 252.
        client.send(29, GameClient.b(0), GameClient.b(0), GameClient.b(1), GameClient.b(0));
        client.settle();
        assertEquals(1, me.itemCounts[scraps]);
        assertEquals(1, Inventory.countItem(252));
        // A treasure: a Lang bảo opens into one book.
        int treasure = give(535, 2);
        client.send(11, GameClient.b(treasure));
        client.settle();
        assertEquals(1, me.itemCounts[treasure]);
        // One book came from the scraps and one from the treasure, so ids 252 and 253 together
        // count 2.
        assertEquals(2, Inventory.countItem(252) + Inventory.countItem(253));
        // A special item: the first cloth bag adds six bag slots.
        int bag = give(215, 1);
        client.send(11, GameClient.b(bag));
        client.await(-30, -91);
        // The bag array is replaced with a longer one: 30 slots plus 6 makes 36, so `me.itemIds`
        // must be read again after the use.
        assertEquals(36, me.itemIds.length);
        assertEquals(-1, me.itemIds[bag]);
    }

    @Test
    void useItemRules() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // Level too low: the level-30 potion is kept.
        int special = give(565, 2);
        // HP 1 rules out a full-HP refusal, so only the level rule can keep the potion.
        me.hp = 1;
        client.send(11, GameClient.b(special));
        client.settle();
        assertEquals(2, me.itemCounts[special]);
        // Full HP: the HP potion is kept.
        me.hp = SkillManager.getMaxHp(me);
        client.send(11, GameClient.b(0));
        client.settle();
        assertEquals(99, me.itemCounts[0]);
        // The second cloth bag before the first one: refused with the name of the one to use.
        int bag = give(229, 1);
        client.send(11, GameClient.b(bag));
        client.awaitText("Túi vải cấp 1");
        assertEquals(229, me.itemIds[bag]);
        // Still 30 slots: the refused bag did not grow the bag.
        assertEquals(30, me.itemIds.length);
    }

    private static int optionIndex(KhanhNguyen9872.Character me, int slot, int type) {
        // Scans only the first slotCounts[slot] option entries and returns the index whose type
        // matches, or -1. Types are compared as unsigned bytes, so a type above 127 still matches.
        for (int i = 0; i < me.slotCounts[slot]; i++) {
            if ((me.slotTypes[slot][i] & 0xFF) == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void equipment() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // 13 wears the sword (type 1) from the bag, 14 takes it off again.
        int sword = give(194, 1);
        client.send(13, GameClient.b(sword));
        // Reply 13 is {bag slot, equipment slot}; a sword goes into equipment slot 1.
        assertArrayEquals(new byte[] {(byte) sword, 1}, client.await(13).bytes);
        assertEquals(194, me.equipIds[1]);
        assertEquals(-1, me.itemIds[sword]);
        client.send(14, GameClient.b(1));
        GameClient.Frame off = client.await(14);
        assertEquals(-1, me.equipIds[1]);
        // Reply 14 gives the bag slot the item went to in byte 1, and the sword's slot is taken
        // from there since it can change.
        assertEquals(194, me.itemIds[off.bytes[1]]);
        sword = off.bytes[1];
        // 124/0 sets a gem in the sword with a stone (75%: 5 = set, 6 = failed, the stone is gone
        // either way; a failed gem stays in the bag for the next try).
        int gem = give(1300, 1);
        // Each try uses a new stone until the gem is set, at most 30 times. At a 75% rate, 30
        // failures in a row happen with probability 0.25^30.
        for (int tries = 0; me.indexQueueCount[sword] == 0 && tries < 30; tries++) {
            int stone = give(5, 1);
            client.send(124, GameClient.b(0), GameClient.b(sword), GameClient.b(gem), GameClient.b(stone));
            // The outcome comes as a frame of command 21, not 124; its sub is 5 when set and 6
            // when failed.
            int result = client.await(21).sub();
            assertEquals(-1, me.itemIds[stone]);
            assertEquals(result == 5 ? 1 : 0, me.indexQueueCount[sword]);
        }
        assertEquals(-1, me.itemIds[gem]);
        // 124/1 feeds a level-1 gem to another gem, which goes up a level.
        int target = give(1301, 1);
        int food = give(1302, 1);
        // The food gem's level is forced to 1 directly on the character.
        me.slotLevels[food] = 1;
        client.send(124, GameClient.b(1), GameClient.b(target), GameClient.b(food));
        client.awaitText("Đã luyện ngọc lên cấp 1");
        assertEquals(1, me.slotLevels[target]);
        assertEquals(-1, me.itemIds[food]);
        // 124/2 smooths a gem's negative option towards zero.
        me.slotValues[target][1] = -50;
        client.send(124, GameClient.b(2), GameClient.b(target));
        client.awaitText("Ngọc đã được gọt");
        assertTrue(me.slotValues[target][1] > -50 && me.slotValues[target][1] < 0);
        // Worn, the sword's gem adds its weapon group (option 125: 100 HP).
        int maxHp = ItemStats.getStats(me).maxHp;
        client.send(13, GameClient.b(sword));
        client.await(13);
        assertEquals(maxHp + 100, ItemStats.getStats(me).maxHp);
        client.send(14, GameClient.b(1));
        // The sword may return to a different bag slot, so its new slot is read again.
        sword = client.await(14).bytes[1];
        // 124/3 takes the set gem out of the sword into the bag.
        client.send(124, GameClient.b(3), GameClient.b(sword));
        assertEquals(3, client.await(124).sub());
        assertEquals(0, me.indexQueueCount[sword]);
        assertEquals(1, Inventory.countItem(1300));
        // 110: a level-10 stone and three strength crystals make one intelligence crystal.
        int master = give(10, 1);
        for (int i = 0; i < 3; i++) {
            give(455, 1);
        }
        // Relies on the three crystals landing in the three slots right after the stone, as the
        // addItem calls here fill the bag.
        client.send(110, GameClient.b(master), GameClient.b(master + 1), GameClient.b(master + 2), GameClient.b(master + 3));
        client.awaitText("Luyện thạch thành công");
        assertEquals(0, Inventory.countItem(455));
        assertEquals(1, Inventory.countItem(456));
        // 112 moves a level-12 sword with 20 transfer crystals: option 85 (refine level 0) and two more.
        me.slotLevels[sword] = 12;
        // The body is the sword's slot followed by 20 crystal slots, sent raw with no count byte.
        byte[] crystals = new byte[21];
        crystals[0] = (byte) sword;
        for (int i = 1; i <= 20; i++) {
            crystals[i] = (byte) give(454, 1);
        }
        client.send(112, crystals);
        client.awaitText("Trang bị đã được dịch chuyển");
        assertEquals(0, Inventory.countItem(454));
        int refine = optionIndex(me, sword, 85);
        assertEquals(0, me.slotValues[sword][refine]);
        // 111 refines it with three strength crystals (60%, the crystals are used up either way):
        // refine level 1.
        for (int tries = 0; me.slotValues[sword][refine] == 0 && tries < 30; tries++) {
            byte[] refineBody = new byte[4];
            refineBody[0] = (byte) sword;
            for (int i = 1; i <= 3; i++) {
                refineBody[i] = (byte) give(455, 1);
            }
            client.send(111, refineBody);
            client.awaitText("inh luyện");
            assertEquals(0, Inventory.countItem(455));
        }
        assertEquals(1, me.slotValues[sword][refine]);
        // A book is refined with its own stones, taken from a stack: three at level 0, sure to work.
        int book = give(397, 1);
        int bookStones = give(834, 5);
        // A 5-stack of stones is named by one slot; 5 − 3 leaves the 2 checked below.
        client.send(111, GameClient.b(book), GameClient.b(bookStones));
        client.awaitText("tinh luyện thành công");
        assertEquals(1, me.slotValues[book][optionIndex(me, book, 85)]);
        assertEquals(2, me.itemCounts[bookStones]);
    }

    @Test
    void equipmentRules() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // Level too low (a level-10 book), and armour made for the other class, stay in the bag.
        int book = give(397, 1);
        client.send(13, GameClient.b(book));
        // Equipment slot 15 stays empty: the book is refused for the level.
        client.awaitText("Trình độ chưa đủ");
        assertEquals(-1, me.equipIds[15]);
        int dress = give(197, 1);
        client.send(13, GameClient.b(dress));
        client.awaitText("không dành cho bạn");
        // Equipment slot 2 stays empty: the dress is refused for the class.
        assertEquals(-1, me.equipIds[2]);
        // A worn item does not come off into a full bag.
        int sword = give(194, 1);
        client.send(13, GameClient.b(sword));
        client.await(13);
        fill(me.itemIds);
        client.send(14, GameClient.b(1));
        client.awaitText("Hành trang không còn chỗ trống");
        assertEquals(194, me.equipIds[1]);
        // Freeing the last two slots (28 and 29) of the 30-slot bag makes room for the sword to
        // come off.
        Inventory.clearSlot(me, 29);
        Inventory.clearSlot(me, 28);
        client.send(14, GameClient.b(1));
        sword = client.await(14).bytes[1];
        // Transfer wants level 12; refining wants a transferred item; a stone is no gem.
        client.send(112, GameClient.b(sword));
        client.awaitText("nâng cấp trang bị lên cấp 12");
        client.send(111, GameClient.b(sword));
        client.awaitText("dịch chuyển trang bị trước");
        // Frees room for the stone given next.
        Inventory.clearSlot(me, 27);
        int stone = give(3, 1);
        // The same stone slot is named both as gem and as stone; the refusal keeps it in the bag.
        client.send(124, GameClient.b(0), GameClient.b(sword), GameClient.b(stone), GameClient.b(stone));
        client.awaitText("không phải ngọc");
        assertEquals(3, me.itemIds[stone]);
        // 110 needs the master and exactly three or eight crystals.
        int master = give(10, 1);
        give(455, 1);
        // Only one crystal slot is named, so the count rule refuses it and the master stone stays.
        client.send(110, GameClient.b(master), GameClient.b(master + 1));
        client.awaitText("Cần kết hợp");
        assertEquals(10, me.itemIds[master]);
    }

    @Test
    void forge() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // 19: four level-2 stones (id 1) trained into one level-3 stone for 160 xu; sure at 100%.
        me.amountA = 1000;
        byte[] four = new byte[4];
        for (int i = 0; i < 4; i++) {
            four[i] = (byte) give(1, 1);
        }
        client.send(19, four);
        GameClient.Frame trained = client.await(19);
        assertEquals(1, trained.bytes[0]);
        // The first named slot now holds the trained stone, id 2, and the other three are emptied.
        assertEquals(2, me.itemIds[four[0]]);
        assertEquals(-1, me.itemIds[four[3]]);
        assertEquals(840, me.amountA);
        // 20: the same for yên, with the four stones given at once: a stone doesn't stack.
        int yen = me.amountB;
        // Four separate slots are filled; the scan below collects their indices into `four`,
        // reusing the array. The earlier trained stone now has id 2, so only the new ones match.
        give(1, 4);
        int stones = 0;
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] == 1) {
                assertEquals(1, me.itemCounts[i]);
                four[stones++] = (byte) i;
            }
        }
        client.send(20, four);
        assertEquals(1, client.await(20).bytes[0]);
        assertEquals(yen - 160, me.amountB);
        // 21: the sword goes up a level with a stone, for yên.
        int sword = give(194, 1);
        int stone = give(3, 1);
        yen = me.amountB;
        int luong = me.amountC;
        // Lead byte 1 buys luck for 1 lượng: 80% becomes 120%.
        client.send(21, GameClient.b(1), GameClient.b(sword), GameClient.b(stone));
        GameClient.Frame up = client.await(21);
        assertEquals(1, up.bytes[0]);
        // The test expects byte 13 of the upgrade reply to be 1, matching the sword's new level
        // checked next.
        assertEquals(1, up.bytes[13]);
        assertEquals(1, me.slotLevels[sword]);
        assertEquals(-1, me.itemIds[stone]);
        // 540 yên for the upgrade and 1 lượng for the luck.
        assertEquals(yen - 540, me.amountB);
        assertEquals(luong - 1, me.amountC);
        // -28/-88: the level moves to an unupgraded sword of the same kind for a conversion token.
        int target = give(194, 1);
        int token = give(1280, 1);
        client.send(-28, GameClient.b(-88), GameClient.b(sword), GameClient.b(target), GameClient.b(token));
        client.await(-28, -88);
        assertEquals(0, me.slotLevels[sword]);
        assertEquals(1, me.slotLevels[target]);
        assertEquals(-1, me.itemIds[token]);
        // 22 splits a level-6 sword into stones worth half the levels' cost.
        me.slotLevels[target] = 6;
        client.send(22, GameClient.b(target));
        // Byte 0 of the reply must be positive and byte 1 is the bag slot of the resulting stones,
        // id 5.
        GameClient.Frame split = client.await(22);
        assertTrue(split.bytes[0] > 0);
        assertEquals(0, me.slotLevels[target]);
        assertEquals(5, me.itemIds[split.bytes[1]]);
    }

    @Test
    void forgeRules() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        // Training with no xu, with one stone, or with a top-level stone changes nothing.
        int a = give(1, 1);
        int b = give(1, 1);
        // With no xu the three-stone training is refused before anything else is checked.
        me.amountA = 0;
        client.send(19, GameClient.b(a), GameClient.b(b), GameClient.b(b));
        client.awaitText("không đủ xu");
        // Slot 0 holds an HP potion, not a stone, so only one valid stone is named.
        client.send(20, GameClient.b(a), GameClient.b(0));
        client.awaitText("hai viên đá hợp lệ");
        int top = give(11, 1);
        client.send(20, GameClient.b(a), GameClient.b(top));
        client.awaitText("cấp tối đa");
        // After all three refusals both stones are unchanged.
        assertEquals(1, me.itemIds[a]);
        assertEquals(1, me.itemIds[b]);
        // An upgrade needs a stone and the money.
        int sword = give(194, 1);
        me.amountB = 0;
        client.send(21, GameClient.b(0), GameClient.b(sword), GameClient.b(a));
        client.awaitText("không đủ xu, yên");
        assertEquals(1, me.itemIds[a]);
        // Slot 0 is no stone, hence the message asking to choose one.
        client.send(21, GameClient.b(0), GameClient.b(sword), GameClient.b(0));
        client.awaitText("Hãy chọn đá");
        // A failed upgrade at level 7 (one small stone: no chance) falls back to 4; with an
        // insurance charm it keeps its level.
        me.amountB = 1000000;
        me.slotLevels[sword] = 7;
        client.send(21, GameClient.b(0), GameClient.b(sword), GameClient.b(a));
        assertEquals(0, client.await(21).bytes[0]);
        assertEquals(4, me.slotLevels[sword]);
        me.slotLevels[sword] = 7;
        int charm = give(242, 1);
        // This try uses stone b, because a may have been used up by the failed try above.
        client.send(21, GameClient.b(0), GameClient.b(sword), GameClient.b(b), GameClient.b(charm));
        assertEquals(0, client.await(21).bytes[0]);
        assertEquals(7, me.slotLevels[sword]);
        assertEquals(-1, me.itemIds[charm]);
        // Splitting wants an upgraded item; converting wants the token and the same kind of item.
        int plain = give(194, 1);
        client.send(22, GameClient.b(plain));
        client.awaitText("chưa nâng cấp");
        int other = give(198, 1);
        int token = give(1280, 1);
        client.send(-28, GameClient.b(-88), GameClient.b(sword), GameClient.b(other), GameClient.b(token));
        client.awaitText("không cùng loại");
        // A second refusal: `other` (id 198) is named in the token's place.
        client.send(-28, GameClient.b(-88), GameClient.b(sword), GameClient.b(plain), GameClient.b(other));
        client.awaitText("chuyển hóa");
        assertEquals(7, me.slotLevels[sword]);
        assertEquals(0, me.slotLevels[plain]);
        assertEquals(1280, me.itemIds[token]);
    }
}
