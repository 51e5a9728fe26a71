import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class EventJobTest {
    /**
     * Enters the world with the class's character (the accounts stay in memory for the whole test
     * run, so it is made once) and empties its bag.
     */
    private static GameClient enter() throws Exception {
        GameClient client = GameClient.start();
        if (!client.login().text().contains("eve")) {
            client.create("eve", 0, 1);
        }
        client.enter("eve");
        for (int i = 0; i < GameClient.me().itemIds.length; i++) {
            Inventory.clearSlot(GameClient.me(), i);
        }
        return client;
    }

    /** Opens the NPC's menu (40) and picks the entries in turn (29), as the client does. */
    private static void choose(GameClient client, int npc, int... entries) {
        client.send(40, GameClient.s(npc));
        client.await(63);
        for (int i = 0; i < entries.length; i++) {
            client.send(29, GameClient.b(npc), GameClient.b(entries[i]));
            if (i < entries.length - 1) {
                client.await(63);
            }
        }
    }

    /** Answers the amount prompt (92, dialog 9999) that a craft entry opened. */
    private static GameClient.Frame answer(GameClient client, String amount, String reply) {
        client.await(92);
        client.send(92, GameClient.s(9999), amount);
        return client.awaitText(reply);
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

    private static void give(int item, int count) {
        Inventory.addItem(item, count, false, (byte) 0, (byte) 0);
    }

    @Test
    void lunarNewYearCakesAreMadeAtNpc33() throws Exception {
        GameClient client = enter();
        EventCalendar.activateEvent1();
        for (int item : new int[] {638, 639, 640, 641, 642}) {
            give(item, 2);
        }
        choose(client, 33, 0, 0);
        client.await(92);
        client.send(92, GameClient.s(9999), "2");
        client.settle();
        assertEquals(2, Inventory.countItem(643));
        assertEquals(0, Inventory.countItem(638));
        // Bánh tét, as the guide says: rice, leaf wrap, green bean, bamboo strip and 90k xu; no pork.
        for (int item : new int[] {638, 639, 640, 641, 642}) {
            give(item, 1);
        }
        GameClient.me().amountA = 89999;
        choose(client, 33, 0, 1);
        answer(client, "1", "Không đủ xu.");
        GameClient.me().amountA = 90000;
        choose(client, 33, 0, 1);
        client.await(92);
        client.send(92, GameClient.s(9999), "1");
        client.settle();
        assertEquals(1, Inventory.countItem(644));
        assertEquals(0, Inventory.countItem(640));
        assertEquals(1, Inventory.countItem(642));
        assertEquals(0, GameClient.me().amountA);
    }

    @Test
    void eachEventMakesItsItemAtNpc33() throws Exception {
        GameClient client = enter();
        EventCalendar.activateEvent2();
        give(769, 3);
        give(770, 2);
        give(771, 1);
        choose(client, 33, 0);
        answer(client, "1", "Đã làm 1 hộp quà");
        assertEquals(1, Inventory.countItem(772));
        int box = slotOf(772);
        client.send(11, GameClient.b(box));
        client.awaitText("Bạn nhận được");
        assertEquals(0, Inventory.countItem(772));
        int gifts = 0;
        for (int gift : new int[] {383, 384, 385, 611, 612, 807, 808, 809, 743}) {
            gifts += Inventory.countItem(gift);
        }
        assertEquals(1, gifts);

        EventCalendar.activateEvent3();
        give(779, 5);
        give(782, 5);
        choose(client, 33, 1);
        answer(client, "1", "Đã làm 1");
        assertEquals(1, Inventory.countItem(790));

        EventCalendar.activateEvent4();
        give(791, 5);
        give(793, 3);
        GameClient.me().amountB = 30000;
        choose(client, 33, 0);
        answer(client, "1", "Đã sắm 1 mâm cúng");
        assertEquals(1, Inventory.countItem(794));
        assertEquals(10000, GameClient.me().amountB);

        EventCalendar.activateEvent6();
        give(905, 9);
        give(907, 1);
        choose(client, 33, 0);
        answer(client, "1", "Đã làm 1 bó hoa");
        assertEquals(1, Inventory.countItem(910));

        EventCalendar.activateEvent8();
        GameClient.me().questFlags[90] = 300;
        choose(client, 33, 1);
        answer(client, "1", "Đã đổi 1 rương Koro");
        assertEquals(1, Inventory.countItem(914));
        assertEquals(0, GameClient.me().questFlags[90]);
    }

    @Test
    void midAutumnMooncakesAreBakedAtNpc34() throws Exception {
        GameClient client = enter();
        EventCalendar.activateEvent9();
        give(915, 2);
        give(916, 1);
        give(917, 1);
        choose(client, 34, 0);
        answer(client, "1", "Đã làm 1");
        assertEquals(1, Inventory.countItem(918));
    }

    @Test
    void theSeasonalStoreFollowsTheEvent() throws Exception {
        GameClient client = enter();
        EventCalendar.activateEvent2();
        choose(client, 33, 2);
        DataInputStream in = client.await(-28, -85).in();
        in.readByte();
        assertEquals(7, in.readByte());
        assertEquals(11, in.readByte());
        in.skipBytes(10 * 7);
        assertEquals(743, in.readShort());

        EventCalendar.activateEvent1();
        client.send(40, GameClient.s(3));
        client.await(63);
        client.send(29, GameClient.b(3), GameClient.b(0));
        in = client.await(-28, -85).in();
        in.readByte();
        in.readByte();
        assertEquals(10, in.readByte());
    }

    @Test
    void christmasTreeOrnamentsGiveAMascot() throws Exception {
        GameClient client = enter();
        choose(client, 14, 0);
        client.awaitText("Hãy tìm linh vật");
        give(908, 1);
        choose(client, 14, 0);
        client.settle();
        assertEquals(0, Inventory.countItem(908));
        assertEquals(1, Inventory.countItem(802) + Inventory.countItem(803) + Inventory.countItem(804));
    }

    @Test
    void theDateAndTheMaterialsGateEachEvent() throws Exception {
        GameClient client = enter();
        java.util.Calendar today = java.util.Calendar.getInstance();
        boolean tet = EventCalendar.getFixedEventId(today.get(java.util.Calendar.MONTH) + 1,
                today.get(java.util.Calendar.DAY_OF_MONTH)) == EventCalendar.EVENT_TYPE_1;
        boolean greeted = false;
        for (GameClient.Frame frame : client.frames) {
            greeted |= frame.text().contains("Chúc mừng năm mới");
        }
        assertEquals(tet, greeted);

        // a menu opened during Halloween, answered once the date has moved on to Christmas
        EventCalendar.activateEvent3();
        client.send(40, GameClient.s(33));
        client.await(63);
        EventCalendar.activateEvent2();
        client.send(29, GameClient.b(33), GameClient.b(1));
        client.awaitText("Sự kiện Halloween đã kết thúc.");

        give(769, 2);
        give(770, 2);
        give(771, 1);
        choose(client, 33, 0);
        answer(client, "abc", "Số lượng không hợp lệ!");
        choose(client, 33, 0);
        answer(client, "1", "Không đủ Kẹo gậy");
        assertEquals(2, Inventory.countItem(769));
        assertEquals(2, Inventory.countItem(770));

        EventCalendar.activateEvent4();
        give(791, 5);
        give(793, 3);
        GameClient.me().amountB = 100;
        choose(client, 33, 0);
        answer(client, "1", "Không đủ yên.");
        assertEquals(5, Inventory.countItem(791));
    }

    @Test
    void fujukaClonesPayTheirLoot() throws Exception {
        GameClient client = enter();
        choose(client, 40, 1);
        client.await(f -> f.command == -18 && f.text().contains("Fujuka"));
        assertEquals(FujukaEvent.ZONE_FUJUKA, GameClient.me().mapId);
        // standing on the first portal locks the player into the first clone's arena (the check
        // reads the position the player stands at when the next step comes)
        client.send(1, GameClient.s(600), GameClient.s(504));
        client.send(1, GameClient.s(600), GameClient.s(504));
        client.settle();
        assertEquals(180, GameClient.me().posX);
        // a strong fighter: potential 0 (the primary attack base) at 20000
        GameClient.me().delaySeconds = 20000;
        GameClient.me().statsVersion++;
        for (int hit = 0; hit < 20 && Inventory.countItem(922) == 0; hit++) {
            client.send(61, Integer.valueOf(-101));
            client.await(62);
        }
        client.settle();
        assertEquals(1, Inventory.countItem(922));
    }

    @Test
    void seaGamesBadgesGrantBambooInTheirWindow() throws Exception {
        GameClient client = enter();
        give(783, 1);
        EventCalendar.activateSeasonalEvent10();
        client.send(11, GameClient.b(slotOf(783)));
        client.awaitText("chỉ sử dụng được trong sự kiện SeaGame");
        assertEquals(1, Inventory.countItem(783));

        EventCalendar.activateSeasonalEvent12();
        client.send(11, GameClient.b(slotOf(783)));
        client.settle();
        assertEquals(0, Inventory.countItem(783));
        assertEquals(1, Inventory.countItem(858));
    }

    @Test
    void theBeastGateTakesALevel50PartyOfSixThroughItsStages() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        me.level = 1;
        choose(client, 25, 4);
        client.awaitText("Yêu cầu trình độ cấp 50");

        // the party is the bot squad standing on the player's map, which follows the hour: the
        // player is placed on a village without a squad, then on the one where a squad stands
        me.level = 50;
        int alone = -1;
        int squad = -1;
        for (int map : new int[] {22, 27, 32, 1, 10, 17, 38, 43, 48, 72}) {
            me.mapId = map;
            if (BossSaveStore.hasFullParty()) {
                squad = squad < 0 ? map : squad;
            } else {
                alone = alone < 0 ? map : alone;
            }
        }
        me.mapId = alone;
        choose(client, 25, 4);
        client.awaitText("Phải lập nhóm và đủ 6 người");
        me.mapId = squad;
        choose(client, 25, 4);
        client.await(f -> f.command == -18 && f.text().contains("Thất thú ải"));
        assertEquals(BeastGateEvent.beastRoomId, me.mapId);
        // a fighter who outlasts the stage monsters' hits (potential 1 at 10000: 100,000 HP)
        me.equipIds[1] = 194;
        me.entityExpireAt = 10000;
        me.statsVersion++;
        me.hp = 100000;
        java.lang.reflect.Field monsterHp = KhanhNguyen9872.class.getDeclaredField("cellValues");
        monsterHp.setAccessible(true);

        // the first arrival in the stage room starts stage 1 and sends the party back to the
        // barrier, whose kill pays a Thất thú thú bảo
        walk(client, 360, 920);
        client.send(-17);
        client.await(f -> f.command == -18 && f.text().contains("ải trong"));
        client.await(f -> f.command == -18 && f.text().contains("Thất thú ải"));
        assertEquals(BeastGateEvent.beastRoomId, me.mapId);
        walk(client, 360, 221);
        ((int[]) monsterHp.get(null))[0] = 1;
        assertEquals(-4, hit(client, 0).command);
        client.awaitText("nhận được Thất thú thú bảo rơi ra từ Mộc nhân");
        assertEquals(1, Inventory.countItem(288));

        // stages 1-5: the stage room's three monsters, shifted by the stage, each at 500,000 of
        // 500,000; once all are down the next tick starts the next stage back at the barrier
        int[] kinds = new int[3];
        for (int stage = 1; stage <= 5; stage++) {
            walk(client, 360, 920);
            client.send(-17);
            byte[] frame = client.await(f -> f.command == -18 && f.text().contains("ải trong")).bytes;
            assertEquals(BeastGateEvent.gateRoomId, me.mapId);
            int index = 7 + ((frame[4] & 255) << 8 | frame[5] & 255);
            index += 4 + 1 + (frame[index + 4] & 255) * 8;
            assertEquals(3, frame[index]);
            for (int j = 0; j < 3; j++) {
                // the frame's monster records are 24 bytes, the kind a short at +5
                kinds[j] = frame[index + 1 + j * 24 + 6];
                walk(client, 384, 300 + 200 * j);
                if (stage == 1 && j == 0) {
                    // a hit tells the monster's capacity: 500,000 as in the map frame
                    GameClient.Frame first = hit(client, 0);
                    assertEquals(-1, first.command);
                    DataInputStream in = first.in();
                    in.skipBytes(1 + 4 + 4 + 1 + 1);
                    assertEquals(500000, in.readInt());
                }
                ((int[]) monsterHp.get(null))[j] = 1;
                assertEquals(-4, hit(client, j).command);
            }
            assertArrayEquals(new int[] {1 + stage, 2 + stage, 3 + stage}, kinds);
            client.await(f -> f.command == -18 && !f.text().contains("ải trong") && f.text().contains("Thất thú ải"));
            assertEquals(BeastGateEvent.beastRoomId, me.mapId);
        }

        // stage 6: one boss, whose kill pays another Thất thú thú bảo and closes the gate
        walk(client, 360, 920);
        client.send(-17);
        client.await(f -> f.command == -18 && f.text().contains("ải trong"));
        walk(client, 384, 565);
        ((int[]) monsterHp.get(null))[0] = 1;
        assertEquals(-4, hit(client, 0).command);
        client.awaitText("nhận được Thất thú thú bảo rơi ra từ Mục Ông Đỏ");
        client.awaitText("Xin chúc mừng nhóm của bạn đã vượt qua được thất thú ải.");
        assertEquals(2, Inventory.countItem(288));
    }

    @Test
    void theKoroKingIsCalledUpFoughtAndPays() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        me.equipIds[1] = 194;
        client.send(1, GameClient.s(1000), GameClient.s(264));
        give(913, 1);
        // the token calls the King up only during the Koro King event
        EventCalendar.activateEvent9();
        client.send(11, GameClient.b(slotOf(913)));
        client.awaitText("chỉ sử dụng được trong sự kiện Koro King");
        assertEquals(1, Inventory.countItem(913));
        EventCalendar.activateEvent8();
        client.send(11, GameClient.b(slotOf(913)));
        int king = client.await(f -> f.command == 122 && ((f.bytes[8] & 255) << 8 | f.bytes[9] & 255) == 229).bytes[2];
        client.awaitText("Vua Koro đã xuất hiện!");
        assertEquals(0, Inventory.countItem(913));

        // below tier 1 (100 Koro points) the King can't be attacked
        client.send(60, GameClient.b(king));
        client.awaitText("Cần đạt bậc Koro Đồng");

        // at tier 1 a strong hit (potential 0 at 60000) is capped at 50,000
        me.questFlags[90] = 100;
        me.delaySeconds = (short) 60000;
        me.statsVersion++;
        DataInputStream in = hit(client, king).in();
        in.readByte();
        assertEquals(4950000, in.readInt());
        assertEquals(50000, in.readInt());

        // the kill (the King brought down to one hit's worth) is worth 50 points and a King kill,
        // and leaves two Koro chests and money on the ground
        java.lang.reflect.Field monsterHp = KhanhNguyen9872.class.getDeclaredField("cellValues");
        monsterHp.setAccessible(true);
        ((int[]) monsterHp.get(null))[king] = 50000;
        int from = client.frames.size();
        assertEquals(-4, hit(client, king).command);
        client.awaitText("Vua Koro đã bị đánh bại!");
        assertEquals(150, me.questFlags[90]);
        assertEquals(1, me.questFlags[91]);
        int chests = 0;
        short chest = -1;
        boolean money = false;
        client.settle();
        for (GameClient.Frame f : client.frames.subList(from, client.frames.size())) {
            if (f.command == 6) {
                in = f.in();
                short id = in.readShort();
                short item = in.readShort();
                if (item == 914) {
                    chests++;
                    chest = id;
                }
                money |= item == 12;
            }
        }
        assertEquals(2, chests);
        assertTrue(money);
        client.send(-14, chest);
        client.await(-14);
        assertEquals(1, Inventory.countItem(914));
        client.send(11, GameClient.b(slotOf(914)));
        client.awaitText("Bạn nhận được");
        assertEquals(0, Inventory.countItem(914));
    }

    @Test
    void theLanternParadeBringsOutTheJadeRabbit() throws Exception {
        GameClient client = enter();
        KhanhNguyen9872.Character me = GameClient.me();
        EventCalendar.activateEvent9();
        me.amountB = 30000;
        me.equipIds[1] = 194;
        // the lantern is sold in the mid-autumn store (NPC 33, shop 7)
        choose(client, 33, 0);
        DataInputStream in = client.await(-28, -85).in();
        in.readByte();
        in.readByte();
        int lantern = -1;
        for (int i = 0, n = in.readByte(); i < n; i++) {
            if (in.readShort() == 920) {
                lantern = i;
            }
            in.skipBytes(5);
        }
        client.send(-28, GameClient.b(-85), GameClient.b(lantern), GameClient.s(1));
        client.awaitText("Bạn đã mua 1");
        assertEquals(10000, me.amountB);

        client.send(1, GameClient.s(1000), GameClient.s(264));
        client.send(11, GameClient.b(slotOf(920)));
        client.awaitText("Bắt đầu rước đèn");
        assertEquals(1, me.questFlags[93]);
        // the lantern lights up around the player (effect 0, frame 122/1) on the tick
        in = client.await(f -> f.command == 122 && f.sub() == 1).in();
        in.readByte();
        assertEquals(0, in.readByte());
        assertEquals(1000, in.readShort());
        assertEquals(264, in.readShort());

        // 2000 px walked is a point; a jump of more than 600 px is no walking
        walk(client, 264, 1500, 2000, 1500, 800);
        assertEquals(0, me.questFlags[92]);
        walk(client, 264, 1300);
        assertEquals(1, me.questFlags[92]);
        // a map entered for the first time is two points, one seen before in the parade nothing
        walk(client, 264, 1800, 2300);
        walk(client, 240, 2580);
        client.send(-17);
        client.await(-18);
        assertEquals(3, me.questFlags[92]);
        walk(client, 408, 48);
        client.send(-17);
        client.await(-18);
        assertEquals(22, me.mapId);
        assertEquals(3, me.questFlags[92]);

        // at ten points the jade rabbit comes out beside the player; no new parade while it waits
        int rabbit = -1;
        for (int i = 0; rabbit < 0 && i < 40; i++) {
            client.send(1, GameClient.s(i % 2 == 0 ? 1900 : 2400), GameClient.s(264));
            for (GameClient.Frame f : client.settle()) {
                if (f.command == 122 && f.sub() == 0 && ((f.bytes[8] & 255) << 8 | f.bytes[9] & 255) == 233) {
                    rabbit = f.bytes[2];
                }
            }
        }
        assertTrue(rabbit >= 0);
        assertEquals(10, me.questFlags[92]);
        give(920, 1);
        client.send(11, GameClient.b(slotOf(920)));
        client.awaitText("Thỏ Ngọc đang chờ bạn");
        assertEquals(1, Inventory.countItem(920));

        // its kill: two baked mooncakes, a lantern and money on the ground, and ten points
        me.delaySeconds = (short) 60000;
        me.statsVersion++;
        int from = client.frames.size();
        while (hit(client, rabbit).command != -4) {
        }
        client.settle();
        int cakes = 0;
        int lanterns = 0;
        boolean money = false;
        for (GameClient.Frame f : client.frames.subList(from, client.frames.size())) {
            if (f.command == 6) {
                in = f.in();
                in.readShort();
                short item = in.readShort();
                cakes += item == 918 ? 1 : 0;
                lanterns += item == 920 ? 1 : 0;
                money |= item == 12;
            }
        }
        assertEquals(2, cakes);
        assertEquals(1, lanterns);
        assertTrue(money);
        assertEquals(20, me.questFlags[92]);
    }

    /** Moves (1) to each x in turn on the row y. */
    private static void walk(GameClient client, int y, int... xs) {
        for (int x : xs) {
            client.send(1, GameClient.s(x), GameClient.s(y));
        }
        client.settle();
    }

    /** Attacks the monster in slot (60) once the last cast has cooled down; a dodge is retried. */
    private static GameClient.Frame hit(GameClient client, int slot) {
        GameClient.Frame frame;
        do {
            GameClient.sleep(520);
            client.send(60, GameClient.b(slot));
            frame = client.await(f -> (f.command == -1 || f.command == -4 || f.command == 51) && f.sub() == slot);
        } while (frame.command == 51);
        return frame;
    }
}
