/*
 * Plays whole sessions against the server to check boss spawns and kills, admin commands and bot
 * battles. menu opens an NPC menu with command 40 and answers it with command 29 picks.
 * enterAndFindBoss enters a character and parses the map frame to find a boss slot. awaitTextLong
 * retries awaitText for long waits. The tests write directly to the shared Character returned by
 * GameClient.me(), and reach BossSpawn's private static fields by reflection to force a respawn.
 * They use GameClient.reconnect to check that saved state survives a restart.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BossAdminJobTest {
    /** Opens the NPC's menu and picks the entries in turn (each pick answers the menu it opened). */
    private static void menu(GameClient client, int npc, int... picks) {
        // Command 40 takes the NPC id as a short, while each pick under 29 repeats it as one byte;
        // picks are sent in order, each answering the menu the previous one opened.
        client.send(40, GameClient.s(npc));
        for (int pick : picks) {
            client.send(29, GameClient.b(npc), GameClient.b(pick));
        }
    }

    /**
     * Enters the world with the character and returns the slot of the boss of that kind on the
     * map: it comes in the map frame (-18) when the schedule spawned it before, else in the frame
     * (122) that places it when the world is ready.
     */
    private static int enterAndFindBoss(GameClient client, String name, int kind) {
        // Command -28 with sub -126 and the name enters the world, and the -18 map frame that
        // answers it is the one parsed.
        client.send(-28, GameClient.b(-126), name);
        byte[] d = client.await(-18).bytes;
        // Bytes 4 and 5 hold a big-endian length for a block that starts at offset 7, so index
        // lands just past it: with d[4]=0 and d[5]=10, index is 17.
        int index = 7 + ((d[4] & 255) << 8 | d[5] & 255);
        // Then skips 4 bytes, one count byte and 8 bytes per counted entry: a count of 2 at
        // d[index + 4] moves index on by 21.
        index += 4 + 1 + (d[index + 4] & 255) * 8;
        // The frame's monster records are 24 bytes, the kind a short at +5.
        for (int j = 0; j < (d[index] & 255); j++) {
            if (((d[index + 1 + j * 24 + 5] & 255) << 8 | d[index + 1 + j * 24 + 6] & 255) == kind) {
                return j;
            }
        }
        // When the map frame has no such boss, waits for a 122 frame whose big-endian short at
        // bytes 8 and 9 is the kind, and returns its byte 2 as the slot.
        return client.await(f -> f.command == 122 && f.bytes.length > 9 && ((f.bytes[8] & 255) << 8 | f.bytes[9] & 255) == kind).bytes[2];
    }

    @Test
    void bossAppearsIsFoughtAndItsKillIsSaved() throws Exception {
        GameClient client = GameClient.start();
        client.login();
        client.create("hunter", 0, 1);
        // The schedule's first pass puts a boss in every lane: the one of map 22 stands there.
        int slot = enterAndFindBoss(client, "hunter", 100);
        // Draining the frames left from entering keeps them out of the first settle inside the hit
        // loop.
        client.settle();
        KhanhNguyen9872.Character me = GameClient.me();
        // Item 194 is put in equipment slot 1 directly on the shared Character, with no packet
        // sent.
        me.equipIds[1] = 194;
        boolean killed = false;
        // At most 80 rounds: command 1 moves to 700,264 and command 60 attacks the boss slot; the
        // loop ends once any frame's text reports the kill.
        for (int hit = 0; hit < 80 && !killed; hit++) {
            client.send(1, GameClient.s(700), GameClient.s(264));
            client.send(60, GameClient.b(slot));
            killed = client.settle().stream().anyMatch(f -> f.text().contains("Thủ lĩnh cánh đồng tại Làng Tone đã bị tiêu diệt"));
        }
        assertTrue(killed);
        // NPC 36 with picks 0 then 1 lists the bosses, and the lane boss just killed must be
        // missing from that list.
        menu(client, 36, 0, 1);
        assertTrue(client.awaitText("Chúa tể cánh đồng - Trường Haruna").text().indexOf("Thủ lĩnh cánh đồng -") < 0);
        // A minute later the tick brings a boss of the lane back onto the map.
        java.lang.reflect.Field respawn = BossSpawn.class.getDeclaredField("laneRespawnAt");
        respawn.setAccessible(true);
        ((long[]) respawn.get(null))[0] = System.currentTimeMillis() - 1;
        java.lang.reflect.Field check = BossSpawn.class.getDeclaredField("nextCheck");
        check.setAccessible(true);
        check.setLong(null, 0L);
        client.awaitText("Thủ lĩnh cánh đồng đã xuất hiện ở Làng Tone");
        // The respawn is confirmed by a 122 frame that places kind 100.
        client.await(f -> f.command == 122 && ((f.bytes[8] & 255) << 8 | f.bytes[9] & 255) == 100);

        // The kill is in the bot world's store: after a restart the boss-hunt ranking lists it.
        client = GameClient.reconnect();
        client.login();
        enterAndFindBoss(client, "hunter", 100);
        client.settle();
        // NPC 24 with picks 3 then 0 shows the boss-hunt ranking, where "có 1 điểm" shows the one
        // kill was counted.
        menu(client, 24, 3, 0);
        assertTrue(client.awaitText("hunter").text().contains("có 1 điểm"));
    }

    @Test
    void adminCommandsChangeTheGame() throws Exception {
        GameClient client = GameClient.play("gm");
        KhanhNguyen9872.Character me = GameClient.me();
        // Setting hp to 1 on the object lets the heal command's effect show as hp rising above 1.
        me.hp = 1;
        // NPC 36 with picks 0 then 7 opens the command prompt; each command is then typed as text
        // under command 92 with id 30003.
        menu(client, 36, 0, 7);
        client.awaitText("Nhập lệnh");
        client.send(92, GameClient.s(30003), "heal");
        client.awaitText("Đã hồi đầy HP/MP.");
        assertTrue(me.hp > 1);
        // additem takes the target character, the item id and the amount; here 5 of item 13 must
        // reach the inventory.
        client.send(92, GameClient.s(30003), "additem gm 13 5");
        client.awaitText("Đã cấp 1 loại vật phẩm");
        assertEquals(5, Inventory.countItem(13));
        // goto answers with a -18 map frame whose first byte is the map id.
        client.send(92, GameClient.s(30003), "goto 27");
        assertEquals(27, client.await(-18).bytes[0]);
        assertEquals(27, me.mapId);
        // The save must come before the reconnect, because the new session checks that map 27 and
        // the 5 items are still there.
        client.send(92, GameClient.s(30003), "save");
        client.awaitText("Đã lưu dữ liệu!");
        client = GameClient.reconnect();
        client.login();
        client.enter("gm");
        assertEquals(27, GameClient.me().mapId);
        assertEquals(5, Inventory.countItem(13));
        // The admin account finds the character ("Tìm người chơi") and goes to it ("Đi tới").
        client = GameClient.reconnect();
        client.login();
        client.enter("admin");
        // Under id 30002 the text is a character name to look up, and pick 2 of NPC 36 then takes
        // the admin to that character's map.
        client.send(92, GameClient.s(30002), "gm");
        client.awaitText("Khóa tài khoản");
        client.send(29, GameClient.b(36), GameClient.b(2));
        assertEquals(27, client.await(-18).bytes[0]);
        assertEquals("admin", GameClient.me().playerName);
        assertEquals(27, GameClient.me().mapId);
    }

    @Test
    void adminCommandsRefuseBadInput() throws Exception {
        GameClient client = GameClient.play("gm2");
        // additem refuses another character as target, a non-numeric amount and the range "0.300",
        // and none of these adds item 13.
        client.send(92, GameClient.s(30003), "additem admin 13 5");
        client.awaitText("Lệnh này chỉ cấp vật phẩm cho nhân vật đang chọn.");
        client.send(92, GameClient.s(30003), "additem gm2 13 many");
        client.awaitText("Số lượng không hợp lệ.");
        client.send(92, GameClient.s(30003), "additem gm2 0.300 1");
        client.awaitText("Khoảng vật phẩm vượt giới hạn.");
        assertEquals(0, Inventory.countItem(13));
        // Id 30001 takes a map number; 200 is not found, so the character stays on map 22.
        client.send(92, GameClient.s(30001), "200");
        client.awaitText("Không tìm thấy bản đồ này!");
        assertEquals(22, GameClient.me().mapId);
        // An unknown command is answered with the usage line.
        client.send(92, GameClient.s(30003), "fly");
        client.awaitText("Lệnh: save, info, heal");
        client.send(92, GameClient.s(30002), "nobody");
        client.awaitText("Không tìm thấy");
    }

    /** Waits up to about 5 s × tries for a frame with the text (for runs longer than await's 5 s). */
    private static GameClient.Frame awaitTextLong(GameClient client, String text, int tries) {
        // i counts attempts from 1; each failed awaitText is caught and retried until tries is
        // reached, then the last AssertionError is rethrown.
        for (int i = 1; ; i++) {
            try {
                return client.awaitText(text);
            } catch (AssertionError e) {
                if (i >= tries) {
                    throw e;
                }
            }
        }
    }

    @Test
    void botsFightABattleThePlayerWatches() throws Exception {
        GameClient client = GameClient.play("watcher");
        GameClient.bots(true);
        KhanhNguyen9872.Character me = GameClient.me();
        // Nothing to watch outside the school maps; then through the east gate to map 27.
        client.send(100, GameClient.b(0));
        // Standing at x 2580 and sending -17 takes the gate, and the -18 frame confirms map 27.
        client.send(1, GameClient.s(2580), GameClient.s(264));
        client.send(-17);
        assertEquals(27, client.await(-18).bytes[0]);
        client.send(100, GameClient.b(0));
        client.awaitText("Không tìm thấy trận đấu này.");
        // NPC 0 "Lôi đài", "Xem thi đấu": two bots are matched (frame 100 names them).
        menu(client, 0, 3, 1);
        GameClient.Frame battle = client.await(100);
        // The first byte must be 1, and the frame's text with both bot names is kept to check the
        // winner against later.
        assertEquals(1, battle.bytes[0]);
        String names = battle.text();
        client.send(100, GameClient.b(0));
        // Watching moves the player to map 160, which is read with & 255 because as a signed byte
        // it is -96.
        assertEquals(160, client.await(-18).bytes[0] & 255);
        // The tick fights it out (score frames 62), names the winner, and ten seconds later sends
        // the watcher back.
        client.await(62);
        // Allows about 30 s (6 tries) for the result; the winner is cut out between "Phe " and "
        // đã dành", so "Phe X đã dành…" gives X.
        String result = awaitTextLong(client, "đã dành chiến thắng trước phe", 6).text();
        String winner = result.substring(result.indexOf("Phe ") + 4, result.indexOf(" đã dành"));
        assertTrue(names.contains(winner));
        // Allows about 20 s for the watcher to be sent back, after which the shared Character must
        // be on map 27 again.
        awaitTextLong(client, "Trường Haruna", 4);
        assertEquals(27, me.mapId);
    }
}
