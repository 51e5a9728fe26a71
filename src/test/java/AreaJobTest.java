/*
 * Drives the game's area activities end to end through a GameClient. Each test starts a session
 * with play, edits the character from me() directly (level, gear, purses, quest flags), sends
 * client frames, and waits for the frames or texts the server sends back. The helpers open NPC
 * menus (frame 40, then 29 per pick), step to and hit monsters until the -4 kill frame, and walk
 * through gates (frame 1, then -17). They also use reflection to move private deadlines to now or
 * to empty a map's monster HP, so the tick's timing and one-hit kills are tested without waiting.
 * Map changes are read from the first byte of frame -18. killFrames is static state that kill
 * writes and later assertions in the same test read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class AreaJobTest {
    /** Opens the NPC's menu and picks the entries in turn (each pick answers the menu it opened). */
    private static void menu(GameClient client, int npc, int... picks) {
        // Each pick is sent right after the previous one without waiting for a reply. For example,
        // menu(client, 0, 2, 1) opens NPC 0, picks entry 2, then picks entry 1 of the menu that
        // opened.
        client.send(40, GameClient.s(npc));
        for (int pick : picks) {
            client.send(29, GameClient.b(npc), GameClient.b(pick));
        }
    }

    /** The frames that came with the last kill. */
    private static List<GameClient.Frame> killFrames;

    /**
     * Walks to the monster in slot i at x and hits it until the kill frame (-4) comes; returns the
     * text of the frames that came with the kill.
     */
    private static String kill(GameClient client, int slot, int x, int y) {
        // Each round steps to (x, y) with frame 1, attacks the slot with frame 60, and then
        // settles. Forty rounds without a -4 frame for this slot fail the test.
        for (int hit = 0; hit < 40; hit++) {
            client.send(1, GameClient.s(x), GameClient.s(y));
            client.send(60, GameClient.b(slot));
            // Overwritten every round, so after kill returns, killFrames holds only the frames of
            // the round that brought the kill.
            List<GameClient.Frame> got = killFrames = client.settle();
            if (got.stream().anyMatch(f -> f.command == -4 && f.bytes[0] == slot)) {
                StringBuilder text = new StringBuilder();
                got.forEach(f -> text.append(f.text()));
                return text.toString();
            }
        }
        // fail is generic in its return type, which lets it stand as this method's String result.
        return fail("monster " + slot + " not killed");
    }

    private static void takeGate(GameClient client, int x, int y) {
        // The step to the gate's position comes first because frame -17 carries no position of its
        // own.
        client.send(1, GameClient.s(x), GameClient.s(y));
        client.send(-17);
    }

    @Test
    void caveRunStartsProgressesAndPays() throws Exception {
        GameClient client = GameClient.play("caver");
        KhanhNguyen9872.Character me = GameClient.me();
        me.level = 35;
        me.equipIds[1] = 194;
        // NPC 0: "Hang động sau trường", level 35 stage.
        menu(client, 0, 2, 1);
        // 91 is this stage's first floor, taken from the first byte of the -18 frame.
        assertEquals(91, client.await(-18).bytes[0]);
        // The next floor stays shut until this one is cleared.
        takeGate(client, 920, 264);
        client.awaitText("Cửa này vẫn chưa được mở.");
        // Slots 0 and 1 are the floor's monsters; only the second kill's frames carry the
        // floor-opening notice.
        kill(client, 0, 300, 264);
        assertTrue(kill(client, 1, 420, 264).contains("Hang động tầng 2 đã mở."));
        takeGate(client, 920, 264);
        assertEquals(92, client.await(-18).bytes[0]);
        kill(client, 0, 300, 264);
        kill(client, 1, 420, 264);
        takeGate(client, 920, 264);
        assertEquals(93, client.await(-18).bytes[0]);
        assertTrue(kill(client, 0, 300, 264).contains("Hành trình khám phá hang động đã kết thúc"));
        // The reward: progress 5 / 10 a chest, plus one for the finished cave; paid once.
        menu(client, 0, 2, 0);
        // Picks 2 then 0 ask for the reward. The second request must leave the count of item 272
        // at 1.
        client.settle();
        assertEquals(1, Inventory.countItem(272));
        menu(client, 0, 2, 0);
        client.settle();
        assertEquals(1, Inventory.countItem(272));
        // A minute after the end the tick closes the cave and sends the player back.
        me.questFlags[CaveManager.END_TIME] -= 61;
        // END_TIME was moved 61 back instead of waiting, and the tick then finds the run over.
        client.awaitText("Cửa hang động đã được khép lại.");
        assertEquals(22, me.mapId);
        assertEquals(0, me.questFlags[CaveManager.ACTIVE_FLAG]);
    }

    @Test
    void caveStageTwoRunsThroughItsFourFloors() throws Exception {
        GameClient client = GameClient.play("digger");
        KhanhNguyen9872.Character me = GameClient.me();
        me.level = 45;
        me.equipIds[1] = 194;
        // NPC 0, "Cấp 45": floors 94 -> 95 -> 96 -> 97, each opened by clearing the one before.
        menu(client, 0, 2, 2);
        // This stage starts on 94 rather than 91, chosen by the character's level.
        assertEquals(94, client.await(-18).bytes[0]);
        kill(client, 0, 300, 408);
        assertTrue(kill(client, 1, 420, 408).contains("Hang động cấp 45 tầng 2 đã mở."));
        // Floors 95 and 96 are cleared like the first. The gate then leads to 97, where a single
        // kill ends the run.
        for (int floor = 95; floor <= 96; floor++) {
            takeGate(client, 920, 408);
            assertEquals(floor, client.await(-18).bytes[0]);
            kill(client, 0, 300, 408);
            kill(client, 1, 420, 408);
        }
        takeGate(client, 920, 408);
        assertEquals(97, client.await(-18).bytes[0]);
        assertTrue(kill(client, 0, 300, 408).contains("Hành trình khám phá hang động đã kết thúc"));
        menu(client, 0, 2, 0);
        client.settle();
        // Only at least one chest is asserted here.
        assertTrue(Inventory.countItem(272) >= 1);
    }

    @Test
    void caveEntryRules() throws Exception {
        GameClient client = GameClient.play("mole");
        KhanhNguyen9872.Character me = GameClient.me();
        // Level 20 matches no stage.
        me.level = 20;
        menu(client, 0, 2, 1);
        client.awaitText("Cấp độ không phù hợp");
        assertEquals(22, me.mapId);
        // The day's entry is used up.
        me.level = 35;
        // questFlags[100] acts as the day's entry count: 0 refuses entry, and 1 lets the next
        // entry through.
        me.questFlags[100] = 0;
        menu(client, 0, 2, 1);
        client.awaitText("Bạn đã hết lượt vào hang động.");
        assertEquals(22, me.mapId);
        // An hour after the start the tick ends an unfinished run.
        me.questFlags[100] = 1;
        menu(client, 0, 2, 1);
        assertEquals(91, client.await(-18).bytes[0]);
        // A player who dies in the cave comes back at the stage's entry, not at home.
        me.posX = 420;
        me.dead = true;
        // Frame -9 asks to come back after dying. The player returns to map 91 alive at x 35, not
        // at the 420 set before.
        client.send(-9);
        assertEquals(91, client.await(-18).bytes[0]);
        assertFalse(me.dead);
        assertEquals(35, me.posX);
        // Moving START_TIME an hour back, rather than END_TIME, tests the hour limit on an
        // unfinished run.
        me.questFlags[CaveManager.START_TIME] -= 3600;
        client.awaitText("Cửa hang động đã được khép lại.");
        assertEquals(22, me.mapId);
    }

    /** Moves a run's private deadline (a static long of ms) to now, as if its time had passed. */
    private static void due(Class<?> owner, String field) throws Exception {
        // setLong with a null target works only on a static long field. One ms in the past makes
        // the next tick treat the deadline as passed.
        java.lang.reflect.Field deadline = owner.getDeclaredField(field);
        deadline.setAccessible(true);
        deadline.setLong(null, System.currentTimeMillis() - 1);
    }

    @Test
    void battlefieldRoundRunsOnTheTickAndPays() throws Exception {
        GameClient client = GameClient.play("soldier");
        KhanhNguyen9872.Character me = GameClient.me();
        me.level = 40;
        // NPC 25 "Chiến trường", "Bạch giả": registration opens and the player stands on side A.
        menu(client, 25, 3, 0);
        client.awaitText("Chiến trường đã mở cửa điểm danh");
        // Side A (pick 0) puts the registered player on map 98.
        assertEquals(98, client.await(-18).bytes[0]);
        // On the battlefield NPC 25 offers the way out; back home, the other side is closed to a
        // registered player, and its own side takes it back.
        menu(client, 25, 0);
        assertEquals(22, client.await(-18).bytes[0]);
        // This round is for levels 30..50.
        me.level = 60;
        // Level 60 is refused before any side is checked.
        menu(client, 25, 3, 0);
        client.awaitText("Cấp độ không phù hợp");
        me.level = 40;
        // Pick 1 is the other side, refused while registered to A; pick 0 then takes the player
        // back to 98.
        menu(client, 25, 3, 1);
        client.awaitText("Không thể chọn phe khác");
        assertEquals(22, me.mapId);
        menu(client, 25, 3, 0);
        assertEquals(98, client.await(-18).bytes[0]);
        // When registration time is up the tick starts the round.
        due(BattleManager.class, "PHASE_DEADLINE");
        // PHASE_DEADLINE drives both phases: this first due starts the round, and the second, made
        // after the points are set, ends it.
        client.awaitText("Chiến trường đã bắt đầu.");
        // The round's points (what the kills on the battlefield earn).
        me.battlePoints = 450;
        me.battleRoundPoints = 450;
        due(BattleManager.class, "PHASE_DEADLINE");
        client.awaitText("Chiến trường đã kết thúc.");
        assertEquals(22, me.mapId);
        // "Tổng kết" shows the score with the reward open; the reward is taken once.
        menu(client, 25, 3, 2);
        assertTrue(client.await(-30, -80).text().contains("Điểm của bạn: 450"));
        int xu = me.amountA;
        // Frame -28 with byte -79 takes the reward shown. When sent twice, the second must not add
        // another pair of item 845.
        client.send(-28, GameClient.b(-79));
        client.settle();
        assertEquals(2, Inventory.countItem(845));
        assertEquals(1, Inventory.countItem(541) + Inventory.countItem(542));
        // 1000 is added to the purse that was read just before taking the reward.
        assertEquals(xu + 1000, me.amountA);
        client.send(-28, GameClient.b(-79));
        client.settle();
        assertEquals(2, Inventory.countItem(845));
    }

    @Test
    void candyBattleStartsAndEndsOnTheTick() throws Exception {
        GameClient client = GameClient.play("candy");
        KhanhNguyen9872.Character me = GameClient.me();
        // NPC 32 "Chiến trường kẹo", "Tham gia": the player goes to a side of the candy battle.
        menu(client, 32, 0, 0);
        client.awaitText("Chiến trường kẹo đã bắt đầu.");
        // Side map ids above 127 arrive as negative bytes, so & 255 reads them as 131 or 132.
        int side = client.await(-18).bytes[0] & 255;
        assertTrue(side == 131 || side == 132);
        // While in it, the menu offers the way out, which ends it at once.
        menu(client, 32, 0, 0);
        // Picking the same entry from inside leaves, and the assertion on isActive shows this ends
        // the whole candy battle.
        assertEquals(22, client.await(-18).bytes[0]);
        assertFalse(BattleManager.isActive());
        // Joined again, the tick ends it when its half hour is up.
        menu(client, 32, 0, 0);
        // On rejoining, the player returns to the side drawn the first time.
        assertEquals(side, client.await(-18).bytes[0] & 255);
        due(BattleManager.class, "CANDY_DEADLINE");
        client.awaitText("Chiến trường kẹo đã kết thúc.");
        assertEquals(22, client.await(-18).bytes[0]);
        assertEquals(22, me.mapId);
    }

    @Test
    void betDuelWithABotRunsOnTheTick() throws Exception {
        GameClient client = GameClient.play("duelist");
        GameClient.bots(true);
        KhanhNguyen9872.Character me = GameClient.me();
        // 3000 is enough for a bet of 2000 but not for 5000.
        me.amountA = 3000;
        // NPC 0 "Lôi đài", "Thách đấu": the bot named accepts and the player goes to the ring.
        menu(client, 0, 3, 0);
        // Frame 92 answers a text prompt: its short names the prompt (30011 the opponent, 30010
        // the bet, 12 a clan's name), and the string is the answer.
        client.send(92, GameClient.s(30011), "kiemthanh");
        client.awaitText("kiemthanh đã chấp nhận thách đấu");
        assertEquals(110, me.mapId);
        // Bets below 1000 xu or above the purse are refused.
        menu(client, 0, 1);
        client.send(92, GameClient.s(30010), "500");
        client.awaitText("Tối thiểu phải là 1.000xu.");
        client.send(92, GameClient.s(30010), "5000");
        client.awaitText("Không đủ xu.");
        assertEquals(110, me.mapId);
        client.send(92, GameClient.s(30010), "2000");
        client.awaitText("Trận đấu bắt đầu.");
        // The 2000 bet leaves the purse at 1000 until the result.
        assertEquals(1000, me.amountA);
        // The tick fights the round out; the winner takes the pot, and the player goes back.
        String result = client.awaitText("đã dành chiến thắng trước phe").text();
        // The expected purse depends on the side the result names: 1000 plus duelReward(2000) if
        // the player's side won, otherwise still 1000.
        assertEquals(result.contains("Phe duelist") ? 1000 + BattleMenu.duelReward(2000) : 1000, me.amountA);
        // Five seconds after the result the tick sends the player back.
        GameClient.sleep(5000);
        // This is a real five-second wait before looking for the send-back to map 22.
        client.await(f -> f.command == -18 && f.bytes[0] == 22);
        assertEquals(22, me.mapId);
    }

    @Test
    void clanTerritoryRunStartsAndClosesOnTheTick() throws Exception {
        GameClient client = GameClient.play("chief");
        KhanhNguyen9872.Character me = GameClient.me();
        // No clan yet: the territory is refused; founding one needs level 40.
        menu(client, 0, 1, 0);
        // Founding goes through prompt 12. The level check comes before the amountC check, and
        // both are tested in that order.
        client.send(92, GameClient.s(12), "Rong");
        client.awaitText("Yêu cầu trình độ đạt cấp 40.");
        me.level = 40;
        me.amountC = 5000;
        client.send(92, GameClient.s(12), "Rong");
        client.awaitText("Bạn không đủ 10000 lượng.");
        me.amountC = 20000;
        client.send(92, GameClient.s(12), "Rong");
        client.await(-28, -96);
        // NPC 0 "Gia tộc", "Lãnh địa gia tộc": the key needs a free bag slot.
        short[] bag = me.itemIds.clone();
        // The bag was saved as a clone and is filled with item 13 so no slot is free; it is put
        // back afterwards by assigning the copy.
        java.util.Arrays.fill(me.itemIds, (short) 13);
        menu(client, 0, 1, 0);
        client.awaitText("Hãy để lại 1 slot trống");
        assertEquals(22, me.mapId);
        me.itemIds = bag;
        // With room, the run starts with a key in the bag.
        menu(client, 0, 1, 0);
        assertEquals(80, client.await(-18).bytes[0]);
        assertEquals(1, Inventory.countItem(ClanTerritory.keyItemId));
        // NPC 27 "Cắm chìa khóa" opens the first gates for an hour; a second key is missing.
        menu(client, 27, 0);
        // NPC 27 takes the key to open the first gates. The bag then holds none, so the second use
        // is refused.
        client.awaitText("Cửa siêu tốc, cửa phản đòn, cửa né tránh đã mở.");
        assertEquals(0, Inventory.countItem(ClanTerritory.keyItemId));
        menu(client, 27, 0);
        client.awaitText("Không có chìa khóa.");
        // When the time is up the tick closes the territory and sends the clan home.
        due(ClanTerritory.class, "endTimeMs");
        // endTimeMs was moved to now, so the next tick ends the territory.
        client.awaitText("Lãnh địa gia tộc đã được khép lại.");
        assertEquals(22, me.mapId);
        assertFalse(ClanTerritory.isActive());
        // The clan's entry is used up.
        menu(client, 0, 1, 0);
        // After the run the clan's entry is used up, so the same menu now refuses.
        client.awaitText("Gia tộc của bạn đã hết lượt tham gia lãnh địa.");
        assertEquals(22, me.mapId);
    }

    /** Leaves the monsters of the loaded map dead but the one in the slot, which one hit kills (the
     * HP of these monsters is in the millions; the kill itself is tested elsewhere). */
    private static int[] oneLeft(int slot) throws Exception {
        // cellValues holds the HP of the loaded map's monsters. The array itself is edited, so the
        // changes reach the live map.
        java.lang.reflect.Field field = KhanhNguyen9872.class.getDeclaredField("cellValues");
        field.setAccessible(true);
        int[] hp = (int[]) field.get(null);
        int[] before = hp.clone();
        java.util.Arrays.fill(hp, 0);
        hp[slot] = 1;
        // The returned copy keeps the HP as it was before clearing, and callers read its length
        // and values.
        return before;
    }

    /** A new character, armed, founds clan "Rong" and enters its territory (map 80, NPC 0 "Gia tộc"). */
    private static GameClient enterTerritory(String name) {
        GameClient client = GameClient.play(name);
        KhanhNguyen9872.Character me = GameClient.me();
        // Level 40 and 20000 in amountC pass both founding checks tested in
        // clanTerritoryRunStartsAndClosesOnTheTick.
        me.level = 40;
        me.amountC = 20000;
        me.equipIds[1] = 194;
        client.send(92, GameClient.s(12), "Rong");
        client.await(-28, -96);
        menu(client, 0, 1, 0);
        assertEquals(80, client.await(-18).bytes[0]);
        return client;
    }

    @Test
    void aTerritoryGateKillDropsAKeyThatOutlastsTheGateRefresh() throws Exception {
        GameClient client = enterTerritory("warden");
        // The key given on entry is used here to open the first gates.
        menu(client, 27, 0);
        takeGate(client, 620, 144);
        assertEquals(81, client.await(-18).bytes[0]);
        // Gate 81 cleared: its upgrade monster comes in slot 24. Its kill drops the key and makes
        // the gate add its extras, which sends the map again; the key stays to be picked up.
        oneLeft(0);
        kill(client, 0, 200, 264);
        // Called again after the first kill because clearing the gate brings the upgrade monster
        // into slot 24, which must be left alive.
        oneLeft(24);
        java.lang.reflect.Field xs = KhanhNguyen9872.class.getDeclaredField("entityX");
        xs.setAccessible(true);
        // Slot 24's x is read from entityX so the step lands on the monster.
        kill(client, 24, ((short[]) xs.get(null))[24], 264);
        // The drop frame (6): its id, the item, the place.
        GameClient.Frame drop = killFrames.stream()
                .filter(f -> f.command == 6 && (f.bytes[2] << 8 | f.bytes[3] & 255) == ClanTerritory.keyItemId).findFirst().get();
        assertTrue(killFrames.stream().anyMatch(f -> f.command == -18));
        // The drop was found by its item id in bytes 2 and 3, big-endian with the low byte masked;
        // bytes 1 and -1 thus give 256 + 255 = 511, not 255. Its first two bytes then name it for
        // the pickup frame -14.
        client.send(-14, GameClient.b(drop.bytes[0]), GameClient.b(drop.bytes[1]));
        client.settle();
        assertEquals(1, Inventory.countItem(ClanTerritory.keyItemId));
    }

    @Test
    void clanTerritoryRunEndsWithItsReward() throws Exception {
        GameClient client = enterTerritory("elder");
        KhanhNguyen9872.Character me = GameClient.me();
        // The keys the gates' monsters drop: main gate, 81 (opens 84), 84 (opens 87), three on 87.
        Inventory.addItem(ClanTerritory.keyItemId, 5, true, (byte) 0, (byte) 0);
        // The five keys added to the one from entry make six: the first gates, gate 84, gate 87,
        // and three uses on 87.
        menu(client, 27, 0);
        takeGate(client, 620, 144);
        assertEquals(81, client.await(-18).bytes[0]);
        takeGate(client, 920, 264);
        client.awaitText("Cửa này vẫn chưa được mở.");
        // gate += 3 visits 84 and then 87, each opened by a key use just before.
        for (int gate = 84; gate <= 87; gate += 3) {
            menu(client, 27, 0);
            takeGate(client, 920, 264);
            assertEquals(gate, client.await(-18).bytes[0]);
        }
        for (int use = 0; use < 3; use++) {
            menu(client, 27, 0);
        }
        takeGate(client, 920, 264);
        assertEquals(90, client.await(-18).bytes[0]);
        // The boss starts the one-minute warning (10 points); then the run moves to the last gate.
        oneLeft(0);
        assertTrue(kill(client, 0, 500, 264).contains("Có gì đó không ổn ???"));
        // questFlags[104] holds the run's points: 10 from the boss now and 20 more at the end.
        assertEquals(10, me.questFlags[104]);
        due(ClanTerritory.class, "endTimeMs");
        // The map id is compared unsigned because 167 arrives as a negative byte.
        assertEquals(167, client.await(f -> f.command == -18 && (f.bytes[0] & 255) == 167).bytes[0] & 255);
        // Clearing the last gate boosts it: its monsters from 127 on come, at 2,000,000 HP each;
        // clearing those ends the run (20 points more).
        assertEquals(230, oneLeft(0).length);
        // oneLeft returned the last gate's HP before clearing, which has 230 entries.
        kill(client, 0, 250, 120);
        int[] boosted = oneLeft(0);
        // Read again after the kill, the HP array has 103 entries, the first at 2,000,000.
        assertEquals(103, boosted.length);
        assertEquals(2000000, boosted[0]);
        assertTrue(kill(client, 0, 758, 120).contains("Hành trình lãnh địa gia tộc đã kết thúc."));
        assertEquals(30, me.questFlags[104]);
        due(ClanTerritory.class, "endTimeMs");
        client.awaitText("Lãnh địa gia tộc đã được khép lại.");
        assertEquals(22, me.mapId);
    }

    @Test
    void nymozBossesTakeTheHitsThatNameThem() throws Exception {
        GameClient client = GameClient.play("ghost");
        // NPC 33 in Halloween, "Hang Nymoz": the five bosses come as characters (frame 3).
        EventCalendar.activateEvent3();
        menu(client, 33, 0);
        // 176 arrives as a negative byte, hence & 255. Frame 3 then brings the bosses.
        assertEquals(176, client.await(-18).bytes[0] & 255);
        client.await(3);
        // A hit (61) naming Shin Ah (-9999) strikes it; at its last HP it falls (frame 0).
        java.lang.reflect.Field hp = BattleManager.class.getDeclaredField("BOSS_HP");
        // BOSS_HP's first entry is set to 1 so that a single hit can finish that boss.
        hp.setAccessible(true);
        ((int[]) hp.get(null))[0] = 1;
        GameClient.me().cooldownUntil = 2000;
        GameClient.me().statsVersion++;
        client.send(1, GameClient.s(100), GameClient.s(120));
        boolean down = false;
        for (int hit = 0; hit < 20 && !down; hit++) {
            client.send(61, -9999);
            // A fall is a four-byte frame 0 whose big-endian int, ByteBuffer's default order, is
            // the boss id -9999.
            down = client.settle().stream().anyMatch(f -> f.command == 0 && f.bytes.length == 4
                    && java.nio.ByteBuffer.wrap(f.bytes).getInt() == -9999);
        }
        assertTrue(down);
        // A hit naming no boss is not taken here.
        client.send(61, 12345);
        // 12345 names no boss, and the reply says the target is gone.
        client.awaitText("Đối phương không còn ở đây.");
    }

    @Test
    void lunarNewYearTeachersAnswerTheirInfo() throws Exception {
        GameClient client = GameClient.play("pupil");
        // In the Lunar New Year the teachers walk the villages as characters; asking for the
        // info (93) of one by its id answers with its card.
        EventCalendar.activateEvent1();
        // Frame 93 with a teacher's id asks for its card; -150001 is the id used here.
        client.send(93, -150001);
        assertTrue(client.await(93).text().contains("Cô Toyotomi"));
    }

    @Test
    void thienDiaBoardOfBotsRunsOnTheTick() throws Exception {
        GameClient client = GameClient.play("ranker");
        GameClient.bots(true);
        KhanhNguyen9872.Character me = GameClient.me();
        // NPC 4 "Thiên Địa bảng": below level 50 no board fits.
        me.level = 40;
        // At level 40 no board fits; at level 60 registration succeeds.
        menu(client, 4, 3, 0);
        client.awaitText("Không có bảng nào phù hợp với bạn");
        me.level = 60;
        menu(client, 4, 3, 0);
        client.awaitText("Bạn đã đăng ký thành công rồi");
        // The Earth board: the bots of levels 50..70, the new player last.
        menu(client, 4, 3, 3);
        // Pick 3 shows the board as frame 53, one rank and name per entry.
        String board = client.await(53).text();
        assertTrue(board.contains("1. kimnguu") && board.contains("10. ranker"));
        // The bots duel each other on the tick.
        due(ArenaChallenge.class, "nextCheckTime");
        client.awaitText("đang thách đấu hạng");
        // The player challenges the bot just above and fights it out in the arena (61 hits it);
        // a strong enough player wins and takes its place.
        me.entityExpireAt = 2000;
        me.indexA = 2000;
        // Frame 121 challenges with a byte and the bot's name; 129 is the arena map.
        client.send(121, GameClient.b(1), "bangtam");
        assertEquals(129, client.await(-18).bytes[0] & 255);
        // The opponent's id is kept in OPPONENT_SLOT of questFlags and must match the saved bot's
        // id.
        int opponent = me.questFlags[ArenaChallenge.OPPONENT_SLOT];
        assertEquals(BossSaveStore.findIdByName("bangtam"), opponent);
        boolean won = false;
        for (int hit = 0; hit < 20 && !won; hit++) {
            client.send(61, opponent);
            won = client.settle().stream().anyMatch(f -> f.text().contains("Bạn đã thắng và được thăng lên hạng 9"));
        }
        assertTrue(won);
        assertEquals(22, me.mapId);
        menu(client, 4, 3, 3);
        board = client.await(53).text();
        // After the win, the player and the beaten bot have swapped ranks 9 and 10.
        assertTrue(board.contains("9. ranker") && board.contains("10. bangtam"));
        // With the day's challenge used up, the next is refused.
        me.questFlags[ArenaChallenge.ATTEMPTS_SLOT] = 0;
        // With zero attempts the challenge is refused and the map stays 22.
        client.send(121, GameClient.b(1), "huyenvu");
        client.awaitText("Bạn đã hết lượt thi đấu.");
        assertEquals(22, me.mapId);
    }
}
