/*
 * Checks moving in the world, gates, teleport items, zone changes, fighting monsters, and dropping
 * and picking up items. Each feature gets a normal-path test followed by one of refusals. mapFrame
 * reads a -18 frame into map, zone, x and y. attack repeats a hit on one monster slot until a
 * frame other than 51 answers. Refusals are shown by settle returning no frame of the expected
 * command and by fields of GameClient.me() staying the same.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class WorldJobTest {
    @Test
    void moveTakeTheGateTeleportAndChangeZone() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();

        // a move is kept; the gate at the east end of map 22 leads to map 27
        client.send(1, GameClient.s(2580), GameClient.s(240));
        client.settle();
        assertEquals(2580, me.posX);
        client.send(-17);
        assertArrayEquals(new int[] {27, 0, 250, 408}, mapFrame(client.await(-18), "Trường Haruna"));
        assertEquals(27, me.mapId);
        assertEquals(250, me.posX);
        assertEquals(408, me.posY);

        // the map item (35) takes the player to Lang Tone (entry 5) and is used up
        me.itemIds[5] = 35;
        me.itemCounts[5] = 1;
        client.send(12, GameClient.b(5), GameClient.b(5));
        assertArrayEquals(new int[] {22, 0, 228, 192}, mapFrame(client.await(-18), "Làng Tone"));
        assertEquals(22, me.mapId);
        assertEquals(-1, me.itemIds[5]);

        // next to NPC 13 the zone list comes; choosing zone 1 reloads the map in that zone
        client.send(1, GameClient.s(1700), GameClient.s(264));
        client.send(36);
        GameClient.Frame zones = client.await(36);
        assertEquals(3, zones.sub());
        // Choosing zone 1 reloads map 22 at the same point, and getZoneSlot reports 1.
        client.send(28, GameClient.b(1));
        assertArrayEquals(new int[] {22, 1, 1700, 264}, mapFrame(client.await(-18), "Làng Tone"));
        assertEquals(1, ServerMessageHandler.getZoneSlot());

        // the position is in the save: after a reconnect the character stands where it was
        client.send(1, GameClient.s(1650), GameClient.s(264));
        // settle lets the last move be saved before the restart; after login and enter, map 22 and
        // the point 1650, 264 come back.
        client.settle();
        client = GameClient.restart();
        client.login();
        client.enter("ann");
        assertEquals(22, GameClient.me().mapId);
        assertEquals(1650, GameClient.me().posX);
        assertEquals(264, GameClient.me().posY);
    }

    @Test
    void refusedGateTeleportAndZoneChanges() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();

        // a gate out of range: nothing happens
        client.send(1, GameClient.s(2400), GameClient.s(264));
        client.send(-17);
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -18));
        assertEquals(22, me.mapId);
        assertEquals(2400, me.posX);

        // a teleport from a slot that holds no map item, or to an entry past the list
        me.itemIds[5] = 13;
        me.itemCounts[5] = 1;
        client.send(12, GameClient.b(5), GameClient.b(1));
        me.itemIds[6] = 35;
        me.itemCounts[6] = 1;
        client.send(12, GameClient.b(6), GameClient.b(10));
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -18));
        assertEquals(22, me.mapId);
        assertEquals(35, me.itemIds[6]);

        // a destination whose map files are missing (map 48, entry 9): the player stays where
        // they were and keeps the item
        client.send(12, GameClient.b(6), GameClient.b(9));
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -18));
        assertEquals(22, me.mapId);
        assertEquals(2400, me.posX);
        assertEquals(264, me.posY);
        assertEquals(35, me.itemIds[6]);
        me.itemIds[6] = -1;

        // away from NPC 13 and without a map item there is no zone list; a zone past the count is ignored
        client.send(1, GameClient.s(1000), GameClient.s(264));
        client.send(36);
        client.send(28, GameClient.b(3));
        assertTrue(client.settle().stream().noneMatch(f -> f.command == 36 || f.command == -18));
        assertEquals(0, ServerMessageHandler.getZoneSlot());
    }

    @Test
    void fightUntilLevelUpAndDropThenPickItUp() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        // Item 194 goes in weapon slot 1, because an attack without a weapon is refused.
        me.equipIds[1] = 194;

        // hits on monster 0 (100 HP) from 40 px off, out of the monsters' reach, until it dies
        client.send(1, GameClient.s(1890), GameClient.s(224));
        GameClient.Frame hit = attack(client, 0);
        assertEquals(-1, hit.command);
        DataInputStream in = hit.in();
        in.readByte();
        int left = in.readInt();
        // The first hit frame -1 gives the monster's HP left and then the damage, which must add
        // up to 100.
        assertTrue(left < 100 && left == 100 - in.readInt());
        GameClient.Frame kill = hit;
        while (kill.command != -4) {
            kill = attack(client, 0);
        }
        // The kill frame names monster 0, and the exp reaches level 2, so sessionStart is at least
        // the 200 threshold.
        assertEquals(0, kill.sub());
        assertEquals(2, me.level);
        assertTrue(me.sessionStart >= 200);

        // a monster next to the player hits back
        client.send(1, GameClient.s(1930), GameClient.s(264));
        // Waits up to 10 seconds for a -3 frame with sub 1 and a positive fifth byte, then expects
        // hp below 50.
        within(client, 10000, f -> f.command == -3 && f.sub() == 1 && f.bytes[4] > 0);
        assertTrue(me.hp < 50);

        // kill on (monsters 1 and 2, away from the bosses' reach) until one leaves an item on the
        // ground and monster 0 has come back on the tick
        boolean respawned = false;
        GameClient.Frame ground = null;
        long end = System.currentTimeMillis() + 60000;
        // idx switches between 1 and 2 (3 - idx), and the player stands at 1850 + 80 * idx + 40,
        // which is 1970 for idx 1; each round scans the frames for a -5 respawn of monster 0 and a
        // ground item frame 6, for at most 60 seconds.
        for (int idx = 1; (ground == null || !respawned) && System.currentTimeMillis() < end; idx = 3 - idx) {
            client.send(1, GameClient.s(1850 + 80 * idx + 40), GameClient.s(224));
            GameClient.Frame f;
            do {
                f = attack(client, idx);
                for (GameClient.Frame seen : client.frames) {
                    respawned |= seen.command == -5 && seen.sub() == 0;
                    if (seen.command == 6) ground = seen;
                }
            } while (f.command != -4 && System.currentTimeMillis() < end);
        }
        assertTrue(respawned);
        assertNotNull(ground);

        // picking the drop up puts it in the bag
        in = ground.in();
        short id = in.readShort();
        short item = in.readShort();
        client.send(1, in.readShort(), in.readShort());
        client.send(-14, id);
        client.await(-14);
        assertTrue(Inventory.countItem(item) > 0);
    }

    @Test
    void attacksThatDoNothingAndTheLevelThresholds() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        client.send(1, GameClient.s(1890), GameClient.s(224));

        // no weapon: refused with a message
        client.send(60, GameClient.b(0));
        // Without a weapon the attack gets only a message; 194 is then equipped.
        client.awaitText("Bạn chưa có vũ khí");
        me.equipIds[1] = 194;

        // a hit gives 40 exp (or a little more): level 2 from 200 exp, level 3 from 800 (the hits
        // come as 60, 4 with a target count, and 119 with one target)
        me.sessionStart = 120;
        attack(client, 0);
        assertTrue(me.sessionStart >= 160 && me.sessionStart < 200);
        assertEquals(1, me.level);
        // 160 plus 40 reaches 200, level 2, through command 4; 760 plus 40 reaches 800, level 3,
        // through 119.
        me.sessionStart = 160;
        attack(client, 4, 0);
        assertEquals(2, me.level);
        me.sessionStart = 760;
        attack(client, 119, 0);
        assertEquals(3, me.level);

        // a monster more than 10 levels off gives no exp
        me.level = 12;
        long exp = me.sessionStart;
        attack(client, 0);
        assertEquals(exp, me.sessionStart);
        me.level = 3;

        // a slot past the monsters, a dead monster and a dead player: no frame at all
        while (attack(client, 0).command != -4) {
        }
        GameClient.sleep(520);
        client.send(60, GameClient.b(0));
        client.send(60, GameClient.b(40));
        me.dead = true;
        client.send(1, GameClient.s(1970), GameClient.s(224));
        client.send(60, GameClient.b(1));
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -1 || f.command == -4 || f.command == 51));
    }

    @Test
    void dropPickUpAndThrowAwayBagItems() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        client.send(1, GameClient.s(1000), GameClient.s(264));
        // addItem returns the bag slot where the 7 units of item 14 went.
        int slot = Inventory.addItem(14, 7, false, (byte) 0, (byte) 0);

        // dropped on the ground: the bag slot empties, the item lies near the player
        client.send(-12, GameClient.b(slot));
        DataInputStream in = client.await(-12).in();
        // The drop frame gives the slot, the ground id and an x within 30 px of the player's 1000;
        // the slot becomes -1.
        assertEquals(slot, in.readByte());
        short id = in.readShort();
        assertTrue(Math.abs(in.readShort() - 1000) <= 30);
        assertEquals(-1, me.itemIds[slot]);

        // picked up again: the whole stack is back in the bag
        client.send(-14, id);
        in = client.await(-14).in();
        // The pickup frame gives the ground id and the count 7, the whole stack.
        assertEquals(id, in.readShort());
        assertEquals(7, in.readShort());
        assertEquals(7, Inventory.countItem(14));

        // thrown away (42): gone from the bag
        slot = findItem(me, 14);
        client.send(42, GameClient.b(slot));
        assertEquals(slot, client.await(42).sub());
        assertEquals(0, Inventory.countItem(14));
    }

    @Test
    void pickUpAndDropRefusals() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        client.send(1, GameClient.s(1000), GameClient.s(264));

        // the starting potions are bound: they can't be dropped
        client.send(-12, GameClient.b(0));
        client.send(-12, GameClient.b(20));
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -12));
        assertEquals(17, me.itemIds[0]);

        Inventory.addItem(14, 1, false, (byte) 0, (byte) 0);
        int slot = findItem(me, 14);
        client.send(-12, GameClient.b(slot));
        DataInputStream in = client.await(-12).in();
        in.readByte();
        short id = in.readShort();

        // too far (150 px or more), dead, or a full bag: the item stays on the ground
        client.send(1, GameClient.s(1200), GameClient.s(264));
        client.send(-14, id);
        client.send(1, GameClient.s(1000), GameClient.s(264));
        me.dead = true;
        client.send(-14, id);
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -14));
        me.dead = false;
        // The ids are saved first; then every empty slot (negative id) gets item 800, so the bag
        // is full and the pickup gets no frame.
        short[] bag = me.itemIds.clone();
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] < 0) {
                me.itemIds[i] = 800;
                me.itemCounts[i] = 1;
            }
        }
        client.send(-14, id);
        assertTrue(client.settle().stream().noneMatch(f -> f.command == -14));
        assertEquals(0, Inventory.countItem(14));

        // with room again it can be picked up
        System.arraycopy(bag, 0, me.itemIds, 0, bag.length);
        client.send(-14, id);
        client.await(-14);
        assertEquals(1, Inventory.countItem(14));
    }

    private static int findItem(KhanhNguyen9872.Character me, int item) {
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** A map frame's map id, zone and the player's x and y in it; checks the map's name. */
    private static int[] mapFrame(GameClient.Frame frame, String name) throws Exception {
        DataInputStream in = frame.in();
        // The map id is read as an unsigned byte and 3 bytes are skipped before the name; zone, x
        // and y follow as a byte and two shorts.
        int map = in.readUnsignedByte();
        in.skipBytes(3);
        assertEquals(name, in.readUTF());
        return new int[] {map, in.readByte(), in.readShort(), in.readShort()};
    }

    /** Hits the monster slot (again after a dodge), each time after the basic attack's cooldown: the hit or kill frame. */
    private static GameClient.Frame attack(GameClient client, int idx) {
        return attack(client, 60, idx);
    }

    private static GameClient.Frame attack(GameClient client, int command, int idx) {
        GameClient.Frame frame;
        do {
            GameClient.sleep(520);
            // Commands 4 and 73 carry a target count of 1 before the slot; the others carry only
            // the slot.
            if (command == 4 || command == 73) {
                client.send(command, GameClient.b(1), GameClient.b(idx));
            } else {
                client.send(command, GameClient.b(idx));
            }
            // Only -1, -4 or 51 for this slot ends the wait, and a 51 sends the attack again.
            frame = client.await(f -> (f.command == -1 || f.command == -4 || f.command == 51) && f.sub() == idx);
        } while (frame.command == 51);
        return frame;
    }

    /** Like GameClient.await with a longer wait. */
    private static GameClient.Frame within(GameClient client, long ms, java.util.function.Predicate<GameClient.Frame> match) {
        // await throws an AssertionError when its own wait ends; it is caught and await retried
        // until ms has passed, and then that error is rethrown.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                return client.await(match);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }
}
