/*
 * Checks packet 25 on the lunar new year teacher. The event is activated, the player walks through
 * the gate to map 27, picks the zone whose event state is set, and asks for the teacher by its id.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import org.junit.jupiter.api.Test;

/** Packet 25: the client asks about the characters it targets, and the event modules answer. */
class TargetListTest {
    private static int idOf(GameClient.Frame frame) {
        byte[] b = frame.bytes;
        // Reads the first four bytes as a big-endian int; shorter frames give 0, so they never
        // match an id.
        return b.length < 4 ? 0 : (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | (b[3] & 255);
    }

    @Test
    void theLunarNewYearTeacherIsInTheTargetList() throws Exception {
        GameClient client = GameClient.play("ann");
        EventCalendar.activateEvent1();
        // the gate at the east end of map 22 leads to map 27, whose teacher stands in one of its zones
        client.send(1, GameClient.s(2580), GameClient.s(240));
        client.send(-17);
        client.await(-18);
        int zone = 0;
        // Zones are tried from 0 until hasState returns nonzero, on the premise that the teacher
        // stands in one of them.
        while (LunarNewYearEvent.hasState(27, zone) == 0) {
            zone++;
        }
        client.send(28, GameClient.b(zone));
        client.await(f -> f.command == 3 && idOf(f) == -150027);

        // 25 asks for the targeted entities: the teacher comes back with its place and HP
        client.send(25, GameClient.b(1), -150027);
        DataInputStream list = client.await(25).in();
        // The answer holds a count, the id, two shorts for position, then 2000000 HP.
        assertEquals(1, list.readByte());
        assertEquals(-150027, list.readInt());
        list.readShort();
        list.readShort();
        assertEquals(2000000, list.readInt());
        // an id that is nobody's gets an empty list
        client.send(25, GameClient.b(1), 12345);
        assertArrayEquals(new byte[] {0}, client.await(25).bytes);
    }
}
