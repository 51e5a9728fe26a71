/*
 * Checks school enrolment and skills. A character at level 10, with taskId 9 and taskStep -1,
 * joins a school through an NPC's menus, reads the skill book it is given, spends points, raises
 * the skill and casts it. The helpers choose and next read a menu frame 63 as a list of UTF labels
 * and answer with 29, carrying the NPC and the label's index, so tests name entries by their text
 * rather than by position. Each test checks both the reply frames and the fields of
 * GameClient.me() that the handlers change.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

class SkillJobTest {
    /** Opens the NPC's menu (40) and chooses (29) the entry with that label; fails when it is not offered. */
    private static void choose(GameClient client, int npc, String label) throws Exception {
        client.send(40, GameClient.s(npc));
        // Labels are read until the stream is empty, with index counting from 0; a match on the
        // third label sends index 2.
        DataInputStream in = client.await(63).in();
        int index = 0;
        while (in.available() > 0) {
            if (in.readUTF().equals(label)) {
                client.send(29, GameClient.b(npc), GameClient.b(index));
                return;
            }
            index++;
        }
        // Reaching here means no label matched, and the failure names both the NPC and the label.
        fail("NPC " + npc + " offers no " + label);
    }

    /** Chooses an entry of the sub-menu the last choice opened. */
    private static void next(GameClient client, int npc, String label) throws Exception {
        // Sends no 40 of its own: it reads the menu frame the last 29 produced, so it must follow
        // choose or another next.
        DataInputStream in = client.await(63).in();
        int index = 0;
        while (in.available() > 0) {
            if (in.readUTF().equals(label)) {
                client.send(29, GameClient.b(npc), GameClient.b(index));
                return;
            }
            index++;
        }
        fail("no " + label);
    }

    /** A new character in the world at level 10 with the school task (8) done, as joining needs. */
    private static GameClient enterReady(String name) throws Exception {
        GameClient client = GameClient.play(name);
        KhanhNguyen9872.Character me = GameClient.me();
        // Level 10, taskId 9 and taskStep -1 are what the join checks; the refusal test shows
        // level 9 is turned away.
        me.level = 10;
        me.taskId = 9;
        me.taskStep = -1;
        return client;
    }

    /** Joins the school of that NPC (9, 10, 11) with the class label. */
    private static void join(GameClient client, int npc, String classLabel) throws Exception {
        choose(client, npc, "Nhập học");
        next(client, npc, classLabel);
        // Waiting for -30/-126 and then settling lets the school's gifts reach the bag before
        // slotOf looks for them.
        client.await(-30, -126);
        client.settle();
    }

    private static int slotOf(int id) {
        KhanhNguyen9872.Character me = GameClient.me();
        // Returns the first bag slot with that id, or -1 when there is none, which tests use to
        // show a book was used up.
        for (int i = 0; i < me.itemIds.length; i++) {
            if (me.itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void joinLearnSpendAndCastOnAMonster() throws Exception {
        GameClient client = enterReady("kai");
        KhanhNguyen9872.Character me = GameClient.me();
        join(client, 11, "Ninja Đao");
        // Joining Ninja Đao sets entityY to 5, delays to 100 and chargeLocked to 1; the later
        // steps spend these.
        assertEquals(5, me.entityY);
        assertEquals(100, me.delays);
        assertEquals(1, me.chargeLocked);
        // the school's gifts: the book of the first skill (76) and the class weapon (104)
        client.send(11, GameClient.b(slotOf(76)));
        client.await(-30, -102);
        assertEquals(37, me.indexB[0]);
        assertEquals(-1, slotOf(76));

        // -30/-109 with 0 and 10 takes 10 from delays, so 100 becomes 90, and delaySeconds becomes
        // 25.
        client.send(-30, GameClient.b(-109), GameClient.b(0), GameClient.s(10));
        client.await(-30, -109);
        assertEquals(90, me.delays);
        assertEquals(25, me.delaySeconds);

        me.level = 15;
        // At level 15, raising skill 37 takes recvIntsB[0] from 1 to 2 and chargeLocked from 1 to
        // 0.
        client.send(-30, GameClient.b(-108), GameClient.s(37), GameClient.b(1));
        client.await(-30, -125);
        assertEquals(2, me.recvIntsB[0]);
        assertEquals(0, me.chargeLocked);

        // Equipping the class weapon (13), selecting skill 37 (41) and moving to 1830, 264 set up
        // the cast on monster slot 0.
        client.send(13, GameClient.b(slotOf(104)));
        client.await(13);
        client.send(41, GameClient.s(37));
        client.send(1, GameClient.s(1830), GameClient.s(264));
        client.settle();
        int mp = me.mp;
        client.send(60, GameClient.b(0));
        client.await(-30, -121);
        // The cast's cost is read as the drop from mp before it: 11.
        assertEquals(mp - 11, me.mp);
        // The outcome may come as frame 5, -4 or 51; any of them ends the test.
        client.await(f -> f.command == 5 || f.command == -4 || f.command == 51);
    }

    @Test
    void joiningNeedsLevelTaskAndBareHands() throws Exception {
        GameClient client = enterReady("lan");
        KhanhNguyen9872.Character me = GameClient.me();
        me.level = 9;
        choose(client, 11, "Nhập học");
        next(client, 11, "Ninja Quạt");
        // Level 9 fails the join with the 'chưa đủ điều kiện' text.
        client.awaitText("chưa đủ điều kiện");
        me.level = 10;
        // Item 194 is added and equipped (13), so the next join finds a held item.
        Inventory.addItem(194, 1, true, (byte) 0, (byte) 0);
        client.settle();
        client.send(13, GameClient.b(slotOf(194)));
        client.await(13);
        choose(client, 11, "Nhập học");
        next(client, 11, "Ninja Quạt");
        client.awaitText("gỡ bỏ tạp niệm");
        // The refusal leaves entityY at 0, so no school was set.
        assertEquals(0, me.entityY);
        // After 14 with 1 the same join succeeds, and entityY becomes 6 for Ninja Quạt.
        client.send(14, GameClient.b(1));
        client.settle();
        join(client, 11, "Ninja Quạt");
        assertEquals(6, me.entityY);
        choose(client, 11, "Nhập học");
        next(client, 11, "Ninja Đao");
        // A second join, for another class, is refused and entityY stays 6.
        client.awaitText("vào lớp từ trước");
        assertEquals(6, me.entityY);
    }

    @Test
    void pointsAndResetsFollowTheirLimits() throws Exception {
        GameClient client = enterReady("mai");
        KhanhNguyen9872.Character me = GameClient.me();
        join(client, 11, "Ninja Đao");
        client.send(11, GameClient.b(slotOf(76)));
        client.await(-30, -102);
        client.send(-30, GameClient.b(-109), GameClient.b(1), GameClient.s(101));
        // Asking for 101 of 100 points is refused, and delays stays 100.
        client.awaitText("không đủ điểm tiềm năng");
        assertEquals(100, me.delays);
        client.send(-30, GameClient.b(-108), GameClient.s(37), GameClient.b(1));
        // The same raise, sent with byte 1 and then byte 2, hits two different refusals, the level
        // and then the skill points; neither changes the skill.
        client.awaitText("Trình độ không đủ yêu cầu");
        client.send(-30, GameClient.b(-108), GameClient.s(37), GameClient.b(2));
        client.awaitText("không đủ điểm kỹ năng");
        me.level = 60;
        me.chargeLocked = 20;
        client.send(-30, GameClient.b(-108), GameClient.s(37), GameClient.b(10));
        // Even at level 60 with chargeLocked 20, a raise by 10 passes the skill's top level, so it
        // is refused and recvIntsB[0] stays 1.
        client.awaitText("đạt cấp tối đa");
        assertEquals(1, me.recvIntsB[0]);

        // -109 with 1 and 40 spends 40 from delays, and cooldownUntil reaches 45.
        client.send(-30, GameClient.b(-109), GameClient.b(1), GameClient.s(40));
        client.await(-30, -109);
        assertEquals(45, me.cooldownUntil);
        choose(client, 10, "Tẩy điểm");
        next(client, 10, "Tiềm năng");
        // NPC 10 refuses the reset because the character joined NPC 11's school.
        client.awaitText("không phải là học sinh của trường này");
        choose(client, 11, "Tẩy điểm");
        next(client, 11, "Tiềm năng");
        // With no resets left NPC 11 refuses; using item 240 grants one, as its message reports.
        client.awaitText("tẩy điểm tiềm năng của con đã hết");
        Inventory.addItem(240, 1, true, (byte) 0, (byte) 0);
        client.settle();
        client.send(11, GameClient.b(slotOf(240)));
        client.awaitText("tẩy điểm tiềm năng của bạn là 1");
        choose(client, 11, "Tẩy điểm");
        next(client, 11, "Tiềm năng");
        client.awaitText("Đây là lần cuối");
        // The reset puts cooldownUntil back to 5 and sets delays to 600.
        assertEquals(5, me.cooldownUntil);
        assertEquals(600, me.delays);
    }

    @Test
    void castsSpendMpAndWaitForTheirCooldown() throws Exception {
        GameClient client = enterReady("nam");
        KhanhNguyen9872.Character me = GameClient.me();
        join(client, 9, "Ninja Kiếm");
        // Reads the first book (item 40), equips item 94 and moves to 1830, 264 for the casts.
        client.send(11, GameClient.b(slotOf(40)));
        client.await(-30, -102);
        client.send(13, GameClient.b(slotOf(94)));
        client.await(13);
        client.send(1, GameClient.s(1830), GameClient.s(264));
        client.settle();
        me.mp = 3;
        client.send(60, GameClient.b(0));
        client.awaitText("Không đủ MP");
        // With 3 MP the cast is refused and mp is unchanged, so the cost is checked before any is
        // taken.
        assertEquals(3, me.mp);

        // the buff skill 6 (book 45) is cast with 74 and then waits for its cooldown
        Inventory.addItem(45, 1, true, (byte) 0, (byte) 0);
        client.settle();
        client.send(11, GameClient.b(slotOf(45)));
        client.await(-30, -102);
        // Skill 6 is selected with 41 and cast with 74; 100 MP drops to 75, a cost of 25.
        client.send(41, GameClient.s(6));
        me.mp = 100;
        client.send(74);
        client.await(-30, -121);
        assertEquals(75, me.mp);
        // A second 74 straight away falls inside the cooldown, so mp stays 75.
        client.send(74);
        client.settle();
        assertEquals(75, me.mp);
    }
}
