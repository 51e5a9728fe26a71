/*
 * Drives the offline server through GameClient with asset requests and checks each reply's bytes
 * against the bundled resource files or the map_wire BlobStore. Each test starts a server and logs
 * in before it sends anything. A typical reply is read by skipping its leading byte, checking the
 * echoed id, then reading a length-prefixed block with readBlock. The fallback test repeats the
 * same commands with ids that have no image. The last test sends unknown, short or malformed
 * requests, checks that settle collects no frames, then shows the server still answers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class AssetJobTest {
    /** Each asset request brings its bytes back: small image, effect images, map and mob assets. */
    @Test
    void assetRequestsBringTheirBytesBack() throws Exception {
        GameClient client = GameClient.start();
        client.login();
        byte[] small0 = resource("/offline/x1/small/Small0.png");

        // The id 0 is passed as a bare value, not wrapped by b() or s(); the reply echoes it with
        // readInt before the image block.
        client.send(-28, GameClient.b(-115), 0);
        DataInputStream in = client.await(-28, -115).in();
        // Skips the reply's leading byte, the sub that await matched on.
        in.readByte();
        assertEquals(0, in.readInt());
        assertArrayEquals(small0, readBlock(in));

        // Command 125 with sub 1 asks for an effect image by a short id, but the reply echoes the
        // id as a single unsigned byte.
        client.send(125, GameClient.b(1), GameClient.s(0));
        in = client.await(125, 1).in();
        in.readByte();
        assertEquals(0, in.readUnsignedByte());
        assertArrayEquals(resource("/offline/x1/effect/0.png"), readBlock(in));

        // Command 122 with sub 0 reads the effectauto folder, and its answer comes back under sub
        // 2, not the sub that was sent.
        client.send(122, GameClient.b(0), GameClient.b(0));
        in = client.await(122, 2).in();
        in.readByte();
        assertEquals(0, in.readUnsignedByte());
        assertArrayEquals(resource("/offline/x1/effectauto/0.png"), readBlock(in));

        // The map reply is the sub byte followed by the raw map_wire blob for id 22, with no
        // length prefix, so its length is 1 + tiles.length; only the first and last blob bytes are
        // compared.
        client.send(-28, GameClient.b(-109), GameClient.b(22));
        byte[] map = client.await(-28, -109).bytes;
        byte[] tiles = new BlobStore("map_wire").find(22);
        assertEquals(1 + tiles.length, map.length);
        assertEquals(tiles[0], map[1]);
        assertEquals(tiles[tiles.length - 1], map[map.length - 1]);

        // Mob asset 1 comes back as the sub byte plus the raw bytes of Small0.png.
        client.send(-28, GameClient.b(-108), GameClient.s(1));
        byte[] mob = client.await(-28, -108).bytes;
        assertArrayEquals(small0, java.util.Arrays.copyOfRange(mob, 1, mob.length));

        // Only the echoed id 3 and a short length equal to Small0.png's size are checked, not the
        // bytes after them.
        client.send(125, GameClient.b(2), GameClient.s(3));
        in = client.await(125, 2).in();
        in.readByte();
        assertEquals(3, in.readUnsignedByte());
        assertEquals(small0.length, in.readShort());

        // Sent under -28 with sub 122, this request is answered as command 122 sub 3, echoing 4
        // and the same short length.
        client.send(-28, GameClient.b(122), GameClient.b(1), GameClient.b(4));
        in = client.await(122, 3).in();
        in.readByte();
        assertEquals(4, in.readUnsignedByte());
        assertEquals(small0.length, in.readShort());
    }

    /** A missing image falls back to image 0 of its folder, under the id asked for. */
    @Test
    void missingImageFallsBackToImageZero() throws Exception {
        GameClient client = GameClient.start();
        client.login();

        // Id 4321 has no small image, so the reply carries Small0.png's bytes while still echoing
        // 4321.
        client.send(-28, GameClient.b(-115), 4321);
        DataInputStream in = client.await(-28, -115).in();
        in.readByte();
        assertEquals(4321, in.readInt());
        assertArrayEquals(resource("/offline/x1/small/Small0.png"), readBlock(in));

        client.send(125, GameClient.b(1), GameClient.s(77));
        in = client.await(125, 1).in();
        in.readByte();
        assertEquals(77, in.readUnsignedByte());
        assertArrayEquals(resource("/offline/x1/effect/0.png"), readBlock(in));

        client.send(122, GameClient.b(0), GameClient.b(200));
        in = client.await(122, 2).in();
        in.readByte();
        assertEquals(200, in.readUnsignedByte());
        assertArrayEquals(resource("/offline/x1/effectauto/0.png"), readBlock(in));
    }

    /**
     * An unknown asset id, a short request or an unknown kind sends nothing back, and the server
     * goes on answering.
     */
    @Test
    void unknownOrShortAssetRequestsSendNothing() throws Exception {
        GameClient client = GameClient.start();
        client.login();

        // None of these may answer: ids 99, 9999, 500 and 200 are unknown, a byte sent where a
        // short or int is read or an empty payload is too short, and 125/3 and 122/2 are unknown
        // kinds.
        client.send(-28, GameClient.b(-109), GameClient.b(99));
        client.send(-28, GameClient.b(-108), GameClient.s(9999));
        client.send(125, GameClient.b(2), GameClient.s(500));
        client.send(122, GameClient.b(1), GameClient.b(200));
        client.send(-28, GameClient.b(-115), GameClient.b(1));
        client.send(-28, GameClient.b(-108), GameClient.b(1));
        client.send(125, GameClient.b(1));
        client.send(125, GameClient.b(3), GameClient.s(0));
        client.send(122, GameClient.b(2), GameClient.b(0));
        List<GameClient.Frame> frames = client.settle();
        assertTrue(frames.isEmpty(), client.describe());

        // A valid map request afterwards shows the bad requests did not stop the server from
        // answering.
        client.send(-28, GameClient.b(-109), GameClient.b(27));
        assertEquals(1 + new BlobStore("map_wire").find(27).length, client.await(-28, -109).bytes.length);
    }

    /**
     * Reads an int length, then exactly that many bytes, and asserts the stream ends there, so any
     * trailing data fails the test.
     */
    private static byte[] readBlock(DataInputStream in) throws Exception {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        assertEquals(-1, in.read());
        return data;
    }

    /**
     * A missing path makes getResourceAsStream return null, and readAllBytes then throws instead
     * of returning.
     */
    private static byte[] resource(String path) throws Exception {
        try (InputStream in = AssetJobTest.class.getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }
}
