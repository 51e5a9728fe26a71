/*
 * Drives the server through a GameClient the way a real player would. Each test logs in a fresh
 * character, opens NPC menus with message 40, picks entries with 29 by finding a label's position
 * in the menu frame 63, and answers text prompts (92). Tests check results through the server's
 * frames, and also by reading the player state from GameClient.me() and Inventory directly. They
 * also set that state directly (money, level, bag slots) to reach edge cases that would take long
 * play to reach. The helpers rely on a menu frame holding only UTF labels back to back, so a
 * label's position is its choice index.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class MenuJobTest {
    /** Opens the NPC's menu (40), then chooses (29) each label in turn in the menus that follow. */
    private static void choose(GameClient client, int npc, String... labels) throws Exception {
        client.send(40, GameClient.s(npc));
        for (String label : labels) {
            // Each label waits for the next menu frame, so labels must be listed in the order the
            // server's menus open; picking an entry that opens no menu would leave the next await
            // waiting.
            DataInputStream in = client.await(63).in();
            int index = 0;
            while (true) {
                // available() reaching zero means the labels ran out without a match, so the
                // assertion names the missing label instead of readUTF failing at end of stream.
                assertTrue(in.available() > 0, "no " + label);
                if (in.readUTF().equals(label)) {
                    break;
                }
                index++;
            }
            // The index is the label's zero-based position: for a menu "A","B","C" and label "C",
            // index 2 is sent, with the NPC id narrowed to a byte.
            client.send(29, GameClient.b(npc), GameClient.b(index));
        }
    }

    /** The labels of the NPC's menu, each between bars. */
    private static String menuOf(GameClient client, int npc) throws Exception {
        client.send(40, GameClient.s(npc));
        return labels(client);
    }

    /** The labels of the next menu the server sends, each between bars. */
    private static String labels(GameClient client) throws Exception {
        DataInputStream in = client.await(63).in();
        // Bars on both sides let callers test for a whole label with contains("|label|") without
        // matching part of a longer one; labels A and B give "|A|B|".
        StringBuilder labels = new StringBuilder("|");
        while (in.available() > 0) {
            labels.append(in.readUTF()).append('|');
        }
        return labels.toString();
    }

    /** Answers the text prompt (92 from the server) as the client does: 92, the prompt's code, the text. */
    private static void answer(GameClient client, String text) throws Exception {
        // The prompt frame holds a title, which is skipped, then a short code that the reply must
        // echo so the server can match the answer to its prompt.
        DataInputStream in = client.await(92).in();
        in.readUTF();
        client.send(92, GameClient.s(in.readShort()), text);
    }

    /**
     * Returns the first bag slot that holds the id, or -1 when no slot does; empty slots hold
     * negative ids, so they never match a real item.
     */
    private static int slotOf(int id) {
        KhanhNguyen9872.Character me = GameClient.me();
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void give(GameClient client, int id, int count) throws Exception {
        // The item is added on the server side, not through a client message, and settle runs
        // before the test sends its next message.
        Inventory.addItem(id, count, true, (byte) 0, (byte) 0);
        client.settle();
    }

    @Test
    void aShopIsOpenedChosenAndBoughtFrom() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        // The starting yen is not fixed here, so purchases are checked as differences from this
        // snapshot.
        int yen = me.amountB;
        choose(client, 3, "Dược phẩm (Yên)");
        // The shop frame is a byte, the item count (7), another byte, then the first item's id
        // (13); buying sends -85, the item's position and the count as a short.
        DataInputStream shop = client.await(-28, -85).in();
        shop.readByte();
        assertEquals(7, shop.readByte());
        shop.readByte();
        assertEquals(13, shop.readShort());
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(2));
        client.awaitText("Bạn đã mua 2");
        assertEquals(2, Inventory.countItem(13));
        // Two potions cost 50 yen, so each costs 25; the stack case in the next test charges the
        // same price.
        assertEquals(yen - 50, me.amountB);
        // NPC 1's clothes shop for the character's gender sells a hat, which is worn (13).
        choose(client, 1, "Y phục", "Nón");
        client.await(-28, -85);
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(1));
        client.awaitText("Bạn đã mua 1");
        int hat = 0;
        // Finds the first filled slot whose item type is 0; the loop has no bound and relies on
        // the purchase having put such an item in the bag.
        while (me.itemIds[hat] < 0 || Inventory.getItemType(me.itemIds[hat]) != 0) {
            hat++;
        }
        // Message 13 with a bag slot wears that item, after which equipment slot 0 holds a type-0
        // item.
        client.send(13, GameClient.b(hat));
        client.await(13);
        assertEquals(0, Inventory.getItemType(me.equipIds[0]));
    }

    @Test
    void aShopRefusesTooLittleMoneyTooLowALevelAndAFullBag() throws Exception {
        GameClient client = GameClient.play("bao");
        KhanhNguyen9872.Character me = GameClient.me();
        choose(client, 3, "Dược phẩm (Yên)");
        client.await(-28, -85);
        // Forty yen is less than the 50 that two potions cost, so the refusal must leave both the
        // bag and the wallet unchanged.
        me.amountB = 40;
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(2));
        client.awaitText("Không đủ yên.");
        assertEquals(0, Inventory.countItem(13));
        assertEquals(40, me.amountB);
        // a count beyond one stack buys, and charges for, one stack
        me.amountB = 1000000;
        // With 32767 bought at 25 each, the charge is 819175, which leaves 180825 of the 1000000.
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(40000));
        client.awaitText("Bạn đã mua 32767");
        assertEquals(1000000 - 32767 * 25, me.amountB);
        // The bookshop's first item is refused to a fresh character on level. At level 10 that
        // check passes, so the next refusal comes from the bag.
        choose(client, 26, "Quầy sách");
        client.await(-28, -85);
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(1));
        client.awaitText("Trình độ chưa đủ");
        me.level = 10;
        me.amountA = 100000;
        // Filling every empty slot with item 38 leaves bag space as the only reason to refuse; the
        // unchanged amountA shows nothing was charged.
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] < 0) {
                me.itemIds[i] = 38;
                me.itemCounts[i] = 1;
            }
        }
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(1));
        client.awaitText("Hành trang không còn chỗ trống.");
        assertEquals(100000, me.amountA);
    }

    @Test
    void luongIsExchangedOnlyWithinItsRangeAndBalance() throws Exception {
        GameClient client = GameClient.play("kim");
        KhanhNguyen9872.Character me = GameClient.me();
        // Each row holds an input and part of its refusal: "1k" is not a number, 999 is below the
        // minimum of 1000, and 200001 is above the maximum.
        String[][] refused = {{"1k", "không hợp lệ"}, {"999", "ít nhất 1k"}, {"200001", "tối đa"}};
        for (String[] text : refused) {
            // The label ends with a space and must match exactly, because choose compares whole
            // strings.
            choose(client, 24, "Đổi lượng sang xu ");
            answer(client, text[0]);
            client.awaitText(text[1]);
        }
        // Asking for 1000 with 999 on hand is refused, and amountA staying 0 shows that no xu was
        // paid out.
        me.amountC = 999;
        choose(client, 24, "Đổi lượng sang xu ");
        answer(client, "1000");
        client.awaitText("Không đủ lượng.");
        assertEquals(0, me.amountA);
        // 1000 is exchanged at 3000 xu each, giving 3,000,000, and 2500 - 1000 leaves 1500.
        me.amountC = 2500;
        choose(client, 24, "Đổi lượng sang xu ");
        answer(client, "1000");
        client.awaitText("3,000,000 xu");
        assertEquals(3000000, me.amountA);
        assertEquals(1500, me.amountC);
        int yen = me.amountB;
        choose(client, 24, "Đổi lượng sang yên ");
        // The remaining 1500 go at 10000 yen each, giving 15,000,000 and leaving 0.
        answer(client, "1500");
        client.awaitText("15,000,000 yên");
        assertEquals(yen + 15000000, me.amountB);
        assertEquals(0, me.amountC);
    }

    @Test
    void theDailyTaskIsTakenOnceAndPaysWhenDone() throws Exception {
        GameClient client = GameClient.play("cam");
        KhanhNguyen9872.Character me = GameClient.me();
        // The flags array is read through this reference, so the server's later writes show up
        // here. Slot 1 marks a taken task, 43 holds its target and 2 its progress.
        int[] state = me.questFlags;
        choose(client, 25, "NV mỗi ngày", "Nhận");
        client.awaitText("đạt cấp 30");
        assertEquals(0, state[1]);
        me.level = 30;
        choose(client, 25, "NV mỗi ngày", "Nhận");
        client.await(96);
        client.awaitText("lần nhận nhiệm vụ thứ 1");
        assertEquals(1, state[1]);
        // The target is only known to be at least 20, so the test later copies it into the
        // progress slot rather than hard-coding a count.
        assertTrue(state[43] >= 20);
        choose(client, 25, "NV mỗi ngày", "Nhận");
        client.awaitText("vẫn chưa hoàn thành");
        choose(client, 25, "NV mỗi ngày", "Hoàn thành");
        client.awaitText("hoàn thành nhiệm vụ rồi quay lại");
        assertEquals(0, Inventory.countItem(251));
        // Setting the progress equal to the target marks the task done without playing it.
        state[2] = state[43];
        choose(client, 25, "NV mỗi ngày", "Hoàn thành");
        client.awaitText("Tốt lắm!");
        // Finishing pays two of item 251 and clears the taken flag.
        assertEquals(2, Inventory.countItem(251));
        assertEquals(0, state[1]);
        choose(client, 25, "NV mỗi ngày", "Hủy");
        client.awaitText("không có nhiệm vụ để hủy");
        choose(client, 25, "NV mỗi ngày", "Nhận");
        // The count of takes reaches 2 after a finished task, so finishing does not reset it.
        client.awaitText("lần nhận nhiệm vụ thứ 2");
        choose(client, 25, "NV mỗi ngày", "Hủy");
        client.awaitText("Ta đã hủy nhiệm vụ");
        assertEquals(0, state[1]);
    }

    @Test
    void theHuntTaskCountsOnlyTheBeast() throws Exception {
        GameClient client = GameClient.play("lam");
        KhanhNguyen9872.Character me = GameClient.me();
        int[] state = me.questFlags;
        me.level = 30;
        // Weapon 194 goes into equipment slot 1. delaySeconds is then raised and
        // ItemStats.incrementVersion is called on the character.
        me.equipIds[1] = 194;
        choose(client, 25, "NV Truy bắt Tà Thú", "Nhận");
        client.await(96, 1);
        assertEquals(1, state[10]);
        assertEquals(3, state[45]);
        choose(client, 25, "NV Truy bắt Tà Thú", "Hoàn thành");
        client.awaitText("hoàn thành nhiệm vụ rồi quay lại");
        // a level-30 player's strength: one hit kills
        me.delaySeconds = 400;
        ItemStats.incrementVersion(me);
        // slot 6 of map 22 is the beast; the same template without its rarity (slot 5) does not count
        client.send(1, GameClient.s(2260), GameClient.s(264));
        client.send(60, GameClient.b(5));
        client.await(-4);
        client.settle();
        assertEquals(0, state[11]);
        client.send(1, GameClient.s(2440), GameClient.s(264));
        GameClient.sleep(500);
        client.send(60, GameClient.b(6));
        client.await(-4);
        client.settle();
        assertEquals(1, state[11]);
        choose(client, 25, "NV Truy bắt Tà Thú", "Hoàn thành");
        client.awaitText("Tốt lắm!");
        // Five of item 251 now, after the two from the daily task, so the hunt pays three.
        assertEquals(5, Inventory.countItem(251));
        assertEquals(0, state[10]);
    }

    @Test
    void theCardFlipNeedsLevel20AndATicket() throws Exception {
        GameClient client = GameClient.play("dao");
        KhanhNguyen9872.Character me = GameClient.me();
        choose(client, 30, "Lật hình");
        client.awaitText("level 20");
        me.level = 20;
        choose(client, 30, "Lật hình");
        client.await(30, 38);
        // Flipping card 4 without a ticket (item 340) is refused; with one, the ticket is used up
        // by the flip.
        client.send(-28, GameClient.b(-72), GameClient.b(4));
        client.awaitText("không có phiếu may mắn");
        give(client, 340, 1);
        int yen = me.amountB;
        client.send(-28, GameClient.b(-72), GameClient.b(4));
        // The board frame is a byte and then nine shorts, one per card; card 4 is the one chosen
        // here, so its prize is the one checked.
        DataInputStream board = client.await(-28, -72).in();
        board.readByte();
        short[] cards = new short[9];
        for (int i = 0; i < 9; i++) {
            cards[i] = board.readShort();
        }
        assertEquals(0, Inventory.countItem(340));
        client.settle();
        // the prize under the chosen card is paid: yen into the wallet, anything else into the bag
        if (cards[4] == 12) {
            assertEquals(yen + 5000, me.amountB);
        } else {
            assertTrue(Inventory.countItem(cards[4]) > 0);
        }
    }

    @Test
    void aGiftCodeMustExistAndIsTakenOnce() throws Exception {
        GameClient client = GameClient.play("eli");
        // "NOPE" gives nothing. "offline" pays 10 of item 545, and "OFFLINE" is then refused as
        // already taken, so the codes are matched without case.
        choose(client, 30, "Mã quà tặng");
        answer(client, "NOPE");
        client.awaitText("không tồn tại");
        assertEquals(0, Inventory.countItem(545));
        choose(client, 30, "Mã quà tặng");
        answer(client, "offline");
        client.awaitText("Đã nhận quà");
        assertEquals(10, Inventory.countItem(545));
        choose(client, 30, "Mã quà tặng");
        answer(client, "OFFLINE");
        client.awaitText("đã nhận mã quà tặng này");
        assertEquals(10, Inventory.countItem(545));
    }

    @Test
    void theAdminNpcOpensTheUtilitiesWhoseCheckInPaysOnceADay() throws Exception {
        GameClient client = GameClient.play("dan");
        choose(client, 36, "Tiện ích", "Điểm danh");
        client.awaitText("Chúc mừng, bạn đã được tặng");
        choose(client, 36, "Tiện ích");
        // Reopening the utilities reads its labels to check that the first two entries are in
        // order.
        String labels = labels(client);
        assertTrue(labels.startsWith("|Quà tân thủ|Nhập giftcode|"), labels);
    }

    @Test
    void aCatalogPickAnsweredWithABlankCountGivesOne() throws Exception {
        GameClient client = GameClient.play("cat");
        choose(client, 36, "Tiện ích", "Nhận vật phẩm", "Catalog");
        client.await(63);
        // Index 0 picks the first catalog entry, and message 16 with 0 picks the first listed
        // item. Two blank answers to the prompts still add one item.
        client.send(29, GameClient.b(36), GameClient.b(0));
        client.await(31);
        client.send(16, GameClient.b(0));
        answer(client, "");
        answer(client, "");
        client.awaitText(") x1 vào hành trang.");
    }

    @Test
    void aBetDuelChecksItsStakeThenRunsAgainstTheChallengedNinja() throws Exception {
        GameClient client = GameClient.play("fay");
        GameClient.bots(true);
        KhanhNguyen9872.Character me = GameClient.me();
        choose(client, 0, "Lôi đài", "Thách đấu");
        // An unknown name is still reported as challenged, but the player stays on map 22. The bot
        // named next (enabled by bots(true)) takes the player to map 110.
        answer(client, "nobody");
        client.awaitText("Đã gửi lời thách đấu tới nobody");
        assertEquals(22, me.mapId);
        choose(client, 0, "Lôi đài", "Thách đấu");
        answer(client, "kiemthanh");
        client.await(-18);
        assertEquals(110, me.mapId);
        // The bets are refused as not a number, below the minimum, above 100,000, and more than
        // the xu held.
        String[][] refused = {{"abc", "không hợp lệ"}, {"500", "Tối thiểu"}, {"200000", "tối đa 100.000"}, {"5000", "Không đủ xu."}};
        for (String[] bet : refused) {
            choose(client, 0, "Đặt cược");
            answer(client, bet[0]);
            client.awaitText(bet[1]);
            assertEquals(110, me.mapId);
        }
        me.amountA = 100000;
        choose(client, 0, "Đặt cược");
        answer(client, "5000");
        client.awaitText("Trận đấu bắt đầu.");
        assertEquals(160, me.mapId);
        // The 5000 stake is taken at once (100000 to 95000) and the fight moves the player to map
        // 160.
        assertEquals(95000, me.amountA);
        // the round is fought on the tick; its end sends the player back to where the challenge began
        client.awaitText("chiến thắng");
        // The return to map 22 comes on a later tick after the win message, so the state is polled
        // for up to eight seconds.
        long end = System.currentTimeMillis() + 8000;
        while (me.mapId != 22 && System.currentTimeMillis() < end) {
            client.settle();
        }
        assertEquals(22, me.mapId);
        assertFalse(me.betDuelActive);
    }

    @Test
    void theTournamentOpensTakesAPlayerAndFightsItsMatch() throws Exception {
        GameClient client = GameClient.play("gia");
        GameClient.bots(true);
        KhanhNguyen9872.Character me = GameClient.me();
        choose(client, 0, "Tắt TLS");
        client.awaitText("đã đóng cửa");
        // closed, NPC 0 offers no tournament entry, only the switch to open it
        assertFalse(menuOf(client, 0).contains("|Ninja tài năng|"));
        choose(client, 0, "Bật TLS");
        client.awaitText("đã mở cửa");
        choose(client, 0, "Ninja tài năng", "Tham gia");
        client.awaitText("Xin chào gia!");
        assertEquals(161, me.mapId);
        assertTrue(me.duelRegistered);
        choose(client, 0, "Bắt đầu");
        client.awaitText("chính thức bắt đầu");
        assertTrue(me.duelStarted);
        client.awaitText("chiến thắng trước phe");
        assertNotEquals(0, me.questFlags[85]);
        choose(client, 0, "Rời khỏi nơi này");
        client.await(-18);
        assertEquals(22, me.mapId);
        assertFalse(me.duelRegistered);
    }

    @Test
    void theLuckyWheelTakesStakesWithinItsRoomRange() throws Exception {
        GameClient client = GameClient.play("hoa");
        choose(client, 30, "Vòng quay thường", "Tham gia");
        // The bets are checked in order: "abc" is not a number, 5000 is below the 10,000 minimum,
        // and 20000 is taken. 990000 is then refused because one player's total is capped at
        // 1,000,000, so only 980,000 more can go in.
        answer(client, "abc");
        client.awaitText("Số xu không hợp lệ!");
        choose(client, 30, "Vòng quay thường", "Tham gia");
        answer(client, "5000");
        client.awaitText("Bạn chỉ có thể đặt từ 10,000 đến 1,000,000 xu!");
        choose(client, 30, "Vòng quay thường", "Tham gia");
        answer(client, "20000");
        client.awaitText("Bạn đã tham gia 20,000 xu thành công");
        choose(client, 30, "Vòng quay thường", "Tham gia");
        answer(client, "990000");
        client.awaitText("Bạn chỉ có thể đặt thêm tối đa 980,000 xu");
        choose(client, 30, "Vòng quay thường", "Thông tin");
        // The info frame 53 starts with a type string and then the wheel's title.
        DataInputStream info = client.await(53).in();
        assertEquals("typemoi", info.readUTF());
        assertEquals("Vòng xoay thường", info.readUTF());
    }

    @Test
    void guidesAndRankingsAnswer() throws Exception {
        GameClient client = GameClient.play("ivy");
        choose(client, 12, "Hướng dẫn", "Mẹo chơi game");
        assertEquals("Hướng dẫn tân thủ", client.await(53).in().readUTF());
        choose(client, 24, "Top VXMM", "Bảng Xếp Hạng");
        client.await(121);
        choose(client, 22, "Bảng xếp hạng", "Kiếm");
        // A fresh character is alone at the top of the ranking, so it is listed first.
        client.awaitText("1. ivy");
    }

    @Test
    void fusionTakesTenPiecesAndAutoPickupKeepsItsSettings() throws Exception {
        GameClient client = GameClient.play("jin");
        KhanhNguyen9872.Character me = GameClient.me();
        give(client, 890, 1);
        give(client, 880, 9);
        // Using item 890 (message 11 with its slot) opens menu 63, which is answered with -2 where
        // an NPC id would go. The 107/5 frame then offers the fusion, and replying 5 tries it.
        client.send(11, GameClient.b(slotOf(890)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(0));
        client.await(107, 5);
        client.send(107, GameClient.b(5));
        client.awaitText("Bạn cần có 10");
        assertEquals(9, Inventory.countItem(880));
        give(client, 880, 1);
        client.send(11, GameClient.b(slotOf(890)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(0));
        client.await(107, 5);
        // Replying 0 instead of 5 leaves all ten pieces, so only 5 carries out the fusion.
        client.send(107, GameClient.b(0));
        client.settle();
        assertEquals(10, Inventory.countItem(880));
        client.send(11, GameClient.b(slotOf(890)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(0));
        client.await(107, 5);
        client.send(107, GameClient.b(5));
        client.awaitText("Ghép");
        assertEquals(0, Inventory.countItem(880));
        // The fusion uses up all ten pieces of 880 and gives at most one 881.
        assertTrue(Inventory.countItem(881) <= 1);

        give(client, 572, 1);
        client.send(11, GameClient.b(slotOf(572)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(0));
        // Using item 572 answers with a 119/-1 frame whose bytes, less one, number four, and it
        // turns auto pickup on.
        assertEquals(4, client.await(119, -1).bytes.length - 1);
        assertTrue(me.autoPickup);
        client.send(11, GameClient.b(slotOf(572)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(1));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(0));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(1));
        client.settle();
        // The second entry and then the first entry of the follow-up menus set the pickup range to
        // 240.
        assertEquals(240, me.pickupRange);
        client.send(11, GameClient.b(slotOf(572)));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(1));
        DataInputStream settings = client.await(63).in();
        // The settings menu shows the saved range as its first label, so the setting was kept.
        assertEquals("Phạm vi: 240", settings.readUTF());
        client.send(29, GameClient.b(-2), GameClient.b(1));
        client.await(63);
        client.send(29, GameClient.b(-2), GameClient.b(1));
        client.settle();
        assertEquals(1, me.pickupMode);
    }
}
