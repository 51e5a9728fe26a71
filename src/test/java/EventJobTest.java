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
        assertEquals(1, in.readByte());
        assertEquals(743, in.readShort());

        EventCalendar.activateEvent1();
        client.send(40, GameClient.s(3));
        client.await(63);
        client.send(29, GameClient.b(3), GameClient.b(0));
        in = client.await(-28, -85).in();
        in.readByte();
        in.readByte();
        assertEquals(0, in.readByte());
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
    void theBeastGateTakesALevel50PartyOfSix() throws Exception {
        GameClient client = enter();
        GameClient.me().level = 1;
        choose(client, 25, 4);
        client.awaitText("Yêu cầu trình độ cấp 50");

        // the party is the bot squad standing on the player's map, which follows the hour
        GameClient.me().level = 50;
        boolean party = BossSaveStore.hasFullParty();
        choose(client, 25, 4);
        if (party) {
            client.await(f -> f.command == -18 && f.text().contains("Thất thú ải"));
            assertEquals(BeastGateEvent.beastRoomId, GameClient.me().mapId);
        } else {
            client.awaitText("Phải lập nhóm và đủ 6 người");
            assertEquals(22, GameClient.me().mapId);
        }
    }
}
