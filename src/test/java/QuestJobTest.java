/*
 * Plays the village chief's task chain through NPC menus and checks the character's task id, step
 * and progress after each event. Steps move on from talks, quiz answers, kills, pickups, upgrades,
 * eating food and map changes. Tests jump ahead by writing taskId, taskStep and taskProgress
 * directly, and then accept the task so that its step starts from the value the server sets.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class QuestJobTest {
    /** Opens the NPC's menu (40) and chooses (29) the entry with that label; null when it is not offered. */
    private static List<GameClient.Frame> choose(GameClient client, int npc, String label) throws Exception {
        client.send(40, GameClient.s(npc));
        DataInputStream in = client.await(63).in();
        int index = 0;
        while (in.available() > 0) {
            if (in.readUTF().equals(label)) {
                client.send(29, GameClient.b(npc), GameClient.b(index));
                return client.settle();
            }
            index++;
        }
        return null;
    }

    /** Takes the task the village chief (NPC 12) offers: its entry, then "Nhận" in the confirm dialog. */
    private static void accept(GameClient client, String title) throws Exception {
        assertNotNull(choose(client, 12, title));
        // The confirm dialog's first entry is the one that takes the task, and 47 answers it.
        client.send(29, GameClient.b(12), GameClient.b(0));
        client.await(47);
        client.settle();
    }

    @Test
    void firstTaskStepsAdvanceAndPay() throws Exception {
        GameClient client = GameClient.play("ann");
        KhanhNguyen9872.Character me = GameClient.me();
        accept(client, "Làm quen với làng");
        assertEquals(0, me.taskStep);
        // Each NPC must be talked to in this order, and every talk raises taskStep by one, from 1
        // up to 6.
        int[] npcs = {3, 4, 6, 24, 5, 7};
        for (int i = 0; i < npcs.length; i++) {
            assertNotNull(choose(client, npcs[i], "Nói chuyện"));
            assertEquals(i + 1, me.taskStep);
        }
        long exp = me.sessionStart;
        assertNotNull(choose(client, 12, "Hoàn thành nhiệm vụ"));
        assertEquals(1, me.taskId);
        assertEquals(-1, me.taskStep);
        // The finished task's reward raises sessionStart by 2000.
        assertEquals(2000, me.sessionStart - exp);
        // Logging in again shows that the finished task id was saved, not just held in memory.
        client = GameClient.reconnect();
        client.login();
        client.enter("ann");
        assertEquals(1, GameClient.me().taskId);
    }

    @Test
    void stepsWaitForTheirOwnEventAndRewardsForRoom() throws Exception {
        GameClient client = GameClient.play("bob");
        KhanhNguyen9872.Character me = GameClient.me();
        // nothing to finish before the task is taken; the wrong NPC does not advance step 0
        assertNull(choose(client, 12, "Hoàn thành nhiệm vụ"));
        accept(client, "Làm quen với làng");
        assertNotNull(choose(client, 4, "Nói chuyện"));
        assertEquals(0, me.taskStep);
        assertNull(choose(client, 12, "Hoàn thành nhiệm vụ"));
        // the chief's quiz (task 1): a wrong answer counts nothing, seven right ones end the quiz step
        me.taskId = 1;
        me.taskStep = -1;
        accept(client, "Bài kiểm tra");
        assertTrue(choose(client, 12, "Bài kiểm tra").get(0).text().contains("Ai bán dược phẩm trong làng?"));
        client.send(29, GameClient.b(12), GameClient.b(1));
        client.settle();
        assertEquals(0, me.questFlags[17]);
        // The answers are one-based and sent minus one; seven right ones finish the quiz step.
        int[] answers = {1, 2, 3, 1, 2, 1, 3};
        for (int i = 0; i < answers.length; i++) {
            if (i > 0) {
                assertNotNull(choose(client, 12, "Bài kiểm tra"));
            }
            client.send(29, GameClient.b(12), GameClient.b(answers[i] - 1));
            client.settle();
        }
        assertEquals(1, me.taskStep);
        // its reward (a weapon) needs a free bag slot: a full bag keeps the task on its last step
        int free = -1;
        // Every empty slot is filled, and free ends on the last of them so that one slot can be
        // opened again later.
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] < 0) {
                me.itemIds[i] = 1;
                me.itemCounts[i] = 1;
                free = i;
            }
        }
        assertTrue(choose(client, 12, "Hoàn thành nhiệm vụ").get(0).text().contains("Hành trang không còn chỗ trống."));
        assertEquals(1, me.taskId);
        assertEquals(1, me.taskStep);
        me.itemIds[free] = -1;
        me.itemCounts[free] = 0;
        assertNotNull(choose(client, 12, "Hoàn thành nhiệm vụ"));
        assertEquals(2, me.taskId);
        // Only the low 16 bits of the slot hold the item id, so the value is masked before
        // comparing.
        assertEquals(194, me.itemIds[free] & 0xFFFF);
        // abandoning (-28/-98) drops the taken task's step
        accept(client, "Nâng cấp trang bị");
        client.send(-28, GameClient.b(-98));
        client.await(-28, -98);
        assertEquals(-1, me.taskStep);
        assertEquals(2, me.taskId);
    }

    @Test
    void monsterItemAndMapHooksAdvanceTheirSteps() throws Exception {
        GameClient client = GameClient.play("cid");
        KhanhNguyen9872.Character me = GameClient.me();
        me.equipIds[1] = 194;
        // task 4 step 0 counts kills of template 1 (the monster on slot 0): the tenth one ends it
        me.taskId = 4;
        accept(client, "Diệt quái");
        // With progress at 9, one kill reaches the tenth and ends the step.
        me.taskProgress = 9;
        client.send(1, GameClient.s(1830), GameClient.s(264));
        client.settle();
        // Setting the monster's HP to 1 makes the next hit kill it, whatever the player's
        // strength.
        lowerMonsterHp(0);
        client.send(60, GameClient.b(0));
        client.await(-4);
        client.await(48);
        assertEquals(1, me.taskStep);
        // step 1 counts the quest item 209 picked up from the ground; another item counts nothing
        GameClient.Frame other = drop(client, 18, me);
        // The pickup sends the first two bytes of the drop frame, which is the dropped item's id.
        client.send(-14, other.bytes[0], other.bytes[1]);
        client.await(-14);
        client.settle();
        assertEquals(0, me.taskProgress);
        GameClient.Frame item = drop(client, 209, me);
        client.send(-14, item.bytes[0], item.bytes[1]);
        client.await(50);
        assertEquals(1, me.taskProgress);
        // task 2 step 0 waits for a weapon upgrade at the forge (21: luck, item slot, stone slots)
        me.taskId = 2;
        me.taskStep = -1;
        accept(client, "Nâng cấp trang bị");
        me.itemIds[5] = 194;
        me.itemCounts[5] = 1;
        me.itemIds[6] = 0;
        me.itemCounts[6] = 1;
        me.amountB = 100000;
        // The forge needs yen, so 100000 is granted first; the weapon sits in slot 5 and a stone
        // in slot 6.
        client.send(21, GameClient.b(0), GameClient.b(5), GameClient.b(6));
        client.await(21);
        assertEquals(1, me.taskStep);
        // task 3 step 1 waits for a food (a timed buff) to be eaten
        me.taskId = 3;
        me.taskStep = -1;
        accept(client, "Chế biến thức ăn");
        me.taskStep = 1;
        me.itemIds[7] = 23;
        me.itemCounts[7] = 1;
        client.send(11, GameClient.b(7));
        client.await(48);
        assertEquals(2, me.taskStep);
        // task 6 step 1 waits for the first land (map 2), reached by the gate west of the terrace
        me.taskId = 6;
        me.taskStep = 1;
        // The player moves next to the gate first, because message -17 only takes the player
        // through from there.
        client.send(1, GameClient.s(20), GameClient.s(192));
        client.send(-17);
        client.await(-18, 2);
        assertEquals(2, me.taskStep);
    }

    /** Leaves the monster on that slot 1 HP, so that the next hit kills it. */
    private static void lowerMonsterHp(int slot) throws Exception {
        // cellValues is private static, so it is reached by reflection, and slot 0 of its int
        // array is set to 1.
        java.lang.reflect.Field hp = KhanhNguyen9872.class.getDeclaredField("cellValues");
        hp.setAccessible(true);
        ((int[]) hp.get(null))[slot] = 1;
    }

    /** Puts an item on the ground under the player; returns its frame (6: id, item, x, y). */
    private static GameClient.Frame drop(GameClient client, int itemId, KhanhNguyen9872.Character me) throws Exception {
        DropManager.spawnAt(itemId, me.posX, me.posY);
        return client.await(6);
    }
}
