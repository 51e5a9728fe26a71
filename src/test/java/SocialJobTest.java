/*
 * Checks chat, market listings, clans and revival by sending packets through GameClient. Each
 * check reads both the reply frames and the fields of GameClient.me() the handlers change. The
 * first two tests pair each feature's normal path with its refusals. A refusal is shown by a
 * phrase found in the frames settle returns and by fields left as they were. The third test kills
 * the character on the start map and revives it both ways. Clan values sit in the character's
 * questFlags: index 111 holds the clan fund, 0 stays 0 without a clan, and 112 opens the shop's
 * first row, as the assertions bear out.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 15 (chat, trade, clan) and job 16 (revive). */
class SocialJobTest {
    /** Sends a packet and returns the frames that came back once the server is quiet. */
    private static List<GameClient.Frame> ask(GameClient client, int command, Object... values) {
        client.send(command, values);
        // settle returns every frame that arrived until the server went quiet, so an empty list
        // means the packet got no answer.
        return client.settle();
    }

    private static int count(KhanhNguyen9872.Character me, int itemId) {
        int n = 0;
        // Counts bag slots holding the id, not units; ids are shorts, so masking with 0xFFFF
        // compares ids above 32767 as positive.
        for (short id : me.itemIds) {
            n += (id & 0xFFFF) == itemId ? 1 : 0;
        }
        return n;
    }

    private static boolean says(List<GameClient.Frame> frames, String text) {
        for (GameClient.Frame frame : frames) {
            // True if any frame's text has the phrase, since a refusal may arrive in any frame of
            // the batch.
            if (frame.text().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void chatTradeAndClan() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        // chat: the world channel comes back with the sender's name
        client.send(-21, "xin chào");
        // The world chat frame carries two UTF strings, the sender's name and then the text.
        DataInputStream chat = client.await(-21).in();
        assertEquals("ann", chat.readUTF());
        assertEquals("xin chào", chat.readUTF());
        // player info (93)
        client.send(93, 0);
        assertTrue(client.await(93).text().contains("ann"));
        // an equipped item's details (94: an int, then the equipment slot)
        me.equipIds[1] = 194;
        client.send(94, 0, GameClient.b(1));
        // With item 194 in equipment slot 1, the details frame's sub is 1, the slot asked for.
        assertEquals(1, client.await(94).sub());
        // trade: list a bag item for 500 xu (102, fee 100.000 xu), see it in the market's "Áo"
        // category (NPC 28), its info (104), and take it back (105)
        me.itemIds[3] = 198;
        me.itemCounts[3] = 1;
        me.itemLocked[3] = false;
        // Listing costs a fee of 100000 xu: amountA goes from 150000 to 50000, and bag slot 3 is
        // emptied to -1.
        me.amountA = 150000;
        client.send(102, GameClient.b(3), 500);
        client.await(102);
        assertEquals(-1, me.itemIds[3]);
        assertEquals(50000, me.amountA);
        // NPC 28's menu is opened, then entry 0 and entry 3 are chosen, which brings the
        // category's listing frame 103.
        client.send(40, GameClient.s(28));
        client.await(63);
        client.send(29, GameClient.b(28), GameClient.b(0));
        client.await(63);
        client.send(29, GameClient.b(28), GameClient.b(3));
        DataInputStream listing = client.await(103).in();
        // The listing frame starts with the category byte 3 and a count of 1; the int after them
        // is the listing id used by 104 and 105.
        assertEquals(3, listing.readByte());
        assertEquals(1, listing.readInt());
        int id = listing.readInt();
        client.send(104, id);
        assertEquals(id, client.await(104).in().readInt());
        // Taking the listing back answers with 126 and returns the item, so the bag holds one 198
        // again.
        client.send(105, id);
        client.await(126);
        assertEquals(1, count(me, 198));
        // clan: founded by a typed name (92, input 12), then its info, members, log and warehouse
        me.level = 40;
        me.amountC = 20000;
        client.send(92, GameClient.s(12), "Rong");
        client.await(-28, -96);
        assertEquals(10000, me.amountC);
        client.send(-28, GameClient.b(-113));
        DataInputStream info = client.await(-28, -113).in();
        // After a leading byte, the clan info gives the clan's name and then its founder's.
        info.readByte();
        assertEquals("Rong", info.readUTF());
        assertEquals("ann", info.readUTF());
        client.send(-28, GameClient.b(-112));
        // The member list already holds loanphuong, a member the new clan starts with, as the
        // assertion shows.
        assertTrue(client.await(-28, -112).text().contains("loanphuong"));
        // members: one is made deputy (-94: name, role 3), then expelled (-93) for 100.000 of the fund
        client.send(-28, GameClient.b(-94), "loanphuong", GameClient.b(3));
        client.await(-28, -112);
        // Making loanphuong deputy stores the name in me.status, which expelling clears to an
        // empty string.
        assertEquals("loanphuong", me.status);
        // The fund is set to exactly the 100000 an expulsion costs, so it must end at 0.
        me.questFlags[111] = 100000;
        client.send(-28, GameClient.b(-93), "loanphuong");
        assertFalse(client.await(-28, -112).text().contains("loanphuong"));
        assertEquals(0, me.questFlags[111]);
        assertEquals("", me.status);
        client.send(-28, GameClient.b(-95), "Họp lúc 8 giờ");
        client.await(-28, -95);
        client.send(-28, GameClient.b(-114));
        // After a notice (-95), the log (-114) holds an entry that starts with "ann,4,".
        assertTrue(client.await(-28, -114).text().contains("ann,4,"));
        // a donation (-90) moves xu into the clan's fund
        me.amountA = 5000;
        client.send(-28, GameClient.b(-90), 1000);
        client.await(-28, -90);
        // The donation of 1000 takes amountA from 5000 to 4000 and the fund from 0 to 1000.
        assertEquals(4000, me.amountA);
        assertEquals(1000, me.questFlags[111]);
        // warehouse: a level 5 clan opens its shop's first row (-62, 1.000.000 from the fund), buys
        // item 423 with the fund (NPC 26 "Gia tộc", -28/-85), sees it in the warehouse (-111) and
        // hands it to its own member (-61: row, name)
        me.questFlags[0] = 5;
        me.questFlags[111] = 1100000;
        // Opening the shop's first row takes 1000000 of the fund's 1100000 and answers with the
        // clan info -113.
        client.send(-28, GameClient.b(-62));
        client.await(-28, -113);
        client.send(40, GameClient.s(26));
        client.await(63);
        client.send(29, GameClient.b(26), GameClient.b(3));
        client.await(-28, -85);
        client.send(-28, GameClient.b(-85), GameClient.b(0), GameClient.s(1));
        // The warehouse frame gives a leading byte, the count 1, a short, and then the item id
        // 423.
        DataInputStream warehouse = client.await(-28, -111).in();
        warehouse.readByte();
        assertEquals(1, warehouse.readByte());
        warehouse.readShort();
        assertEquals(423, warehouse.readShort());
        // The fund ends at 99000: the row took 1000000, leaving 100000, and the purchase took 1000
        // of it.
        assertEquals(99000, me.questFlags[111]);
        client.send(-28, GameClient.b(-61), GameClient.b(0), "ann");
        // Handing row 0 to ann drops the warehouse's count byte to 0 and puts item 423 in the bag.
        assertEquals(0, client.await(-28, -111).bytes[1]);
        assertEquals(1, count(me, 423));
        // renamed (NPC 36's utilities: 30005, then the confirm 107), the founder keeps its members
        client.send(92, GameClient.s(30005), "anna");
        client.send(107, GameClient.b(1));
        client.awaitText("Đổi tên nhân vật thành công");
        client.send(-28, GameClient.b(-112));
        // After the rename to anna the clan is kept, and its member list still holds tuanhung.
        assertTrue(client.await(-28, -112).text().contains("tuanhung"));
    }

    @Test
    void chatTradeAndClanRules() throws Exception {
        GameClient client = GameClient.play("bob");
        KhanhNguyen9872.Character me = GameClient.me();
        // a private message (-22: to whom, then the text) comes back as from the sender; none without data
        client.send(-22, "ann", "chào");
        DataInputStream chat = client.await(-22).in();
        assertEquals("bob", chat.readUTF());
        assertEquals("chào", chat.readUTF());
        // -22 with no payload gets no frame at all.
        assertTrue(ask(client, -22).isEmpty());
        // selling: a locked item, a price of 0, then a fee the wallet can't pay; nothing moves
        me.itemIds[3] = 198;
        me.itemCounts[3] = 1;
        me.itemLocked[3] = true;
        me.amountA = 150000;
        // Refusals come in turn: a locked item, a price of 0, then a wallet of 99999, one xu short
        // of the fee; slot 3 and amountA stay unchanged throughout.
        assertTrue(says(ask(client, 102, GameClient.b(3), 500), "không khóa"));
        me.itemLocked[3] = false;
        assertTrue(says(ask(client, 102, GameClient.b(3), 0), "lớn hơn 0"));
        me.amountA = 99999;
        assertTrue(says(ask(client, 102, GameClient.b(3), 500), "100.000 xu"));
        assertEquals(198, me.itemIds[3]);
        assertEquals(99999, me.amountA);
        // while a trade is open (79 → 82) nothing is picked up or used; 83 closes it
        client.send(79);
        client.await(82);
        me.itemIds[4] = 18;
        me.itemCounts[4] = 1;
        assertTrue(says(ask(client, 11, GameClient.b(4)), "đang giao dịch"));
        assertEquals(18, me.itemIds[4]);
        client.send(83);
        client.await(83);
        assertFalse(ServerMessageHandler.isTrading());
        // no listing behind an id: info and take-back refuse
        assertTrue(says(ask(client, 104, 1), "đã bán hoặc hết hạn"));
        assertTrue(says(ask(client, 105, 1), "đã bán hoặc hết hạn"));
        // clan actions without a clan
        assertTrue(says(ask(client, -28, GameClient.b(-113)), "chưa có gia tộc"));
        assertTrue(says(ask(client, -28, GameClient.b(-92)), "không trong gia tộc"));
        assertTrue(says(ask(client, -28, GameClient.b(-95), "x"), "Có lỗi xảy ra"));
        assertTrue(ask(client, -28, GameClient.b(-90), 1000).isEmpty());
        assertEquals(99999, me.amountA);
        // founding one needs level 40, then 10000 lượng
        assertTrue(says(ask(client, 92, GameClient.s(12), "Rong"), "cấp 40"));
        me.level = 40;
        me.amountC = 9999;
        assertTrue(says(ask(client, 92, GameClient.s(12), "Rong"), "10000 lượng"));
        assertEquals(0, me.questFlags[0]);
        assertEquals(9999, me.amountC);
        // in a clan: a donation out of range or beyond the wallet takes nothing
        me.amountC = 10000;
        client.send(92, GameClient.s(12), "Rong");
        client.await(-28, -96);
        // 999 is below the 1000 xu minimum the refusal names.
        assertTrue(says(ask(client, -28, GameClient.b(-90), 999), "1.000xu"));
        me.amountA = 500;
        // 500 xu can't pay a donation of 1000, so amountA and the fund stay as they were.
        assertTrue(says(ask(client, -28, GameClient.b(-90), 1000), "không đủ xu"));
        assertEquals(500, me.amountA);
        assertEquals(0, me.questFlags[111]);
        // expelling: nobody of that name, then a fund short of the cost; the member stays
        assertTrue(says(ask(client, -28, GameClient.b(-93), "nobody"), "không tồn tại"));
        me.questFlags[111] = 9999;
        assertTrue(says(ask(client, -28, GameClient.b(-93), "tuanhung"), "Ngân quỹ không đủ"));
        assertTrue(says(ask(client, -28, GameClient.b(-112)), "tuanhung"));
        // the clan shop: a row not opened yet, then a price beyond the fund; the warehouse stays empty
        client.send(40, GameClient.s(26));
        client.await(63);
        client.send(29, GameClient.b(26), GameClient.b(3));
        client.await(-28, -85);
        // The first refusal is for an unopened row; questFlags[112] = 1 opens it, and with 999 in
        // the fund the price of 1000 is refused.
        assertTrue(says(ask(client, -28, GameClient.b(-85), GameClient.b(0), GameClient.s(1)), "chưa mở khoá"));
        me.questFlags[112] = 1;
        me.questFlags[111] = 999;
        assertTrue(says(ask(client, -28, GameClient.b(-85), GameClient.b(0), GameClient.s(1)), "Không đủ xu gia tộc"));
        assertEquals(999, me.questFlags[111]);
        client.send(-28, GameClient.b(-111));
        assertEquals(0, client.await(-28, -111).bytes[1]);
        // a full warehouse takes no new item, and the fund keeps what it had
        java.util.Arrays.fill(me.gemLevels, (short) 1);
        java.util.Arrays.fill(me.gemCosts, (short) 1);
        me.questFlags[111] = 100000;
        assertTrue(says(ask(client, -28, GameClient.b(-85), GameClient.b(0), GameClient.s(1)), "không còn chỗ trống"));
        assertEquals(100000, me.questFlags[111]);
    }

    @Test
    void reviveInPlaceOrAtHome() throws Exception {
        GameClient client = GameClient.play("cid");
        KhanhNguyen9872.Character me = GameClient.me();
        // alive: neither revive does anything
        assertTrue(ask(client, -10).isEmpty());
        assertTrue(ask(client, -9).isEmpty());
        // killed by the aggressive monster on the start map: -10 revives in place with full HP
        int full = me.hp;
        // The player stands at 2170 with 5 HP, and the loop settles up to 40 times until the
        // monster's hits set dead.
        client.send(1, GameClient.s(2170), GameClient.s(264));
        client.settle();
        me.hp = 5;
        for (int i = 0; i < 40 && !me.dead; i++) {
            client.settle();
        }
        assertTrue(me.dead);
        short x = me.posX;
        client.send(-10);
        client.await(-10);
        client.settle();
        assertFalse(me.dead);
        // Reviving in place restores hp to the value taken before the fight, and keeps posX and
        // map 22.
        assertEquals(full, me.hp);
        assertEquals(x, me.posX);
        assertEquals(22, me.mapId);
        // dead after the gate to map 27: -9 revives at home (map 22), whose map frame comes
        client.send(1, GameClient.s(2580), GameClient.s(264));
        client.send(-17);
        client.await(-18, 27);
        client.settle();
        // Death is set by hand here rather than by a fight on map 27.
        me.hp = 0;
        me.dead = true;
        client.send(-9);
        client.await(-18, 22);
        client.settle();
        assertFalse(me.dead);
        assertEquals(full, me.hp);
        assertEquals(22, me.mapId);
        // -9 sends the character to map 22 at homeX, with full hp.
        assertEquals(me.homeX, me.posX);
    }
}
