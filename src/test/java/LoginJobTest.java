/*
 * Drives the client's own screens and the offline server together, from the first screen through
 * login, character creation and entering the world. startProgram() simulates a process start: a
 * fresh or kept RecordStore, server caches dropped, LoginScreen shown. It installs a handler that
 * records every frame for the test before the real client handler sees it. Tests then press
 * commands or set keys, call the server's pump() through GameClient's waits, and check both the
 * recorded frames and the client's screens.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-4: the start, the offline login, creating a character and entering the world. The client
 * side is driven as the stand-in GameMidlet drives it: LoginScreen shown at the start, commands
 * chosen with GameCanvas.press, keys set for one frame, the client's MessageHandler taking the
 * frames (each is also recorded for the test).
 */
class LoginJobTest {
    @Test
    void startShowsTheOfflineMenu() {
        startProgram(true);
        LoginScreen login = (LoginScreen) GameCanvas.currentScreen;
        int[] ids = new int[4];
        for (int i = 0; i < ids.length; i++) {
            // Each pass reads the centre command of the current entry, then presses key 8 for one
            // input pass to move to the next one.
            login.update();
            ids[i] = login.centerCommand.id;
            GameCanvas.keyPressed[8] = true;
            login.handleInput();
        }
        // play, backup, restore, and down again wraps to play
        assertArrayEquals(new int[] {1001, 1005, 1006, 1001}, ids);
        assertEquals(8885, login.rightCommand.id);
        // Showing the menu alone opens no connection.
        assertFalse(ConnectionManager.get().isConnected());
    }

    @Test
    void logInOfflineFromTheLoginScreen() {
        GameClient client = startProgram(true);
        assertTrue(GameCanvas.press(1001));
        // No save yet: a dialog whose command goes on to the login.
        assertEquals(1007, GameCanvas.currentDialog.centerCommand.id);
        assertFalse(ConnectionManager.get().isConnected());
        assertTrue(GameCanvas.press(1007));
        assertTrue(ConnectionManager.get().isConnected());
        // The test expects these first five bytes of the version frame; the sub -123 is byte 0.
        GameClient.Frame version = client.await(-28, -123);
        assertArrayEquals(new byte[] {-123, 8, 77, 6, 9}, Arrays.copyOf(version.bytes, 5));
        client.await(-28, -126);
        client.settle();
        // find() searches all frames since connecting, so data frames -122 to -119 count no matter
        // when they arrived.
        for (int sub = -122; sub <= -119; sub++) {
            assertNotNull(find(client, -28, sub), "data frame " + sub);
        }
        SlotMenu slots = SlotMenu.getInstance();
        assertSame(slots, GameCanvas.currentScreen);
        assertArrayEquals(new String[] {"admin", null, null, null}, slots.slotNames);
        assertEquals(1, slots.slotCounts[0]);

        // The login saved: the next start logs in at once, without the dialog.
        client = startProgram(false);
        GameCanvas.press(1001);
        assertNull(GameCanvas.currentDialog);
        client.await(-28, -126);
        assertEquals("admin", SlotMenu.getInstance().slotNames[0]);
    }

    @Test
    void createACharacter() {
        GameClient client = startProgram(true);
        GameCanvas.press(1001);
        GameCanvas.press(1007);
        client.await(-28, -126);
        // What the creator sends: name, class byte, level byte.
        client.send(-28, GameClient.b(-125), "ann", GameClient.b(0), GameClient.b(1));
        client.await(-28, -126);
        // The new character takes slot 1, after the account's existing one.
        assertEquals("ann", SlotMenu.getInstance().slotNames[1]);

        client = startProgram(false);
        GameCanvas.press(1001);
        client.await(-28, -126);
        assertArrayEquals(new String[] {"admin", "ann", null, null}, SlotMenu.getInstance().slotNames);
    }

    @Test
    void createRefusesTakenNamesAndAFullList() {
        GameClient client = GameClient.start();
        client.login();
        // A taken name gets a number, an empty one a made-up name, a long one is cut to 15.
        assertTrue(client.create("admin", 0, 1).text().contains("admin2"));
        assertTrue(client.create("", 1, 1).text().contains("offline3"));
        // The name has leading and trailing spaces and 17 letters; only the first 15 letters are
        // kept.
        GameClient.Frame full = client.create("  abcdefghijklmnopq ", 0, 1);
        assertTrue(full.text().contains("abcdefghijklmno"));
        assertFalse(full.text().contains("abcdefghijklmnop"));
        // Four characters: the list is full and comes back unchanged.
        GameClient.Frame again = client.create("zed", 0, 1);
        // A fourth character fills the list: a fifth create returns the same bytes, with byte 1
        // holding the count 4.
        assertArrayEquals(full.bytes, again.bytes);
        assertEquals(4, again.bytes[1]);
    }

    @Test
    void enterTheWorldFromSlotMenu() throws Exception {
        GameClient client = startProgram(true);
        GameCanvas.press(1001);
        GameCanvas.press(1007);
        client.await(-28, -126);
        client.send(-28, GameClient.b(-125), "ann", GameClient.b(0), GameClient.b(1));
        client.await(-28, -126);
        client.settle();
        SlotMenu slots = SlotMenu.getInstance();
        // Key 6 for one input pass moves the selection from 0 to 1.
        GameCanvas.keyPressed[6] = true;
        slots.handleInput();
        assertEquals(1, slots.selected);

        // Frames before this index belong to login and creation and are left out of the order
        // check.
        int from = client.frames.size();
        PrintStream out = System.out;
        StringBuffer printed = capturePrinted();
        // Output is captured only until the world-ready line; finally restores the real stream
        // even if a wait fails.
        try {
            assertTrue(GameCanvas.press(1000));
            assertEquals("ann", SlotMenu.selectedName);
            awaitText(printed, "_WORLD_READY slot=1 name=ann map=22");
        } finally {
            System.setOut(out);
        }
        client.settle();
        // The startup frames, in order: packets 10..51 but 48, each with its command.
        byte[] order = new byte[41];
        Arrays.fill(order, (byte) 42);
        byte[] head = {-30, 31, -30, -18, 117, 117};
        System.arraycopy(head, 0, order, 0, head.length);
        Arrays.fill(order, 35, 41, (byte) -30);
        // (Effect images the client asks for meanwhile, 125, may come between them.)
        List<GameClient.Frame> got = new ArrayList<GameClient.Frame>();
        synchronized (client.frames) {
            for (GameClient.Frame frame : client.frames.subList(from, client.frames.size())) {
                // Frames of command 125 are dropped and only the first 41 others kept; fewer than
                // 41 would fail at get(i).
                if (frame.command != 125 && got.size() < 41) {
                    got.add(frame);
                }
            }
        }
        byte[] commands = new byte[41];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = got.get(i).command;
        }
        assertArrayEquals(order, commands);
        // Frame 12, the player info, and frame 13, map 22 with its monsters.
        assertEquals(-127, got.get(2).sub());
        assertTrue(got.get(2).text().contains("ann"));
        assertEquals(22, got.get(3).sub());
        assertTrue(monsterCount(got.get(3).bytes) > 0);
        assertEquals("ann", GameClient.me().playerName);
        awaitScreen(GameScreen.getInstance());
    }

    @Test
    void enterOnlyAListedCharacter() {
        GameClient client = GameClient.start();
        client.login();
        client.create("ann", 0, 1);
        // A name no one has: the list comes back and no world is entered.
        client.send(-28, GameClient.b(-126), "nobody");
        client.await(-28, -126);
        client.settle();
        // No -18 frame with sub 22 (the entry into map 22) was ever recorded.
        assertNull(find(client, -18, 22));
        client.enter("ann");
        assertEquals("ann", GameClient.me().playerName);
    }

    // ---- the program as GameMidlet runs it ----

    /**
     * The program as GameMidlet.startApp starts it, in a new process: the server keeps nothing in
     * memory from the last run (whose end saved), no connection is open, the client's
     * MessageHandler takes the frames and LoginScreen is shown. newInstall: no save at all.
     */
    static GameClient startProgram(boolean newInstall) {
        // On top of what start() or restart() do, the connection is closed again and the caches
        // dropped again, so each run begins with no connection and no cached accounts.
        GameClient client = newInstall ? GameClient.start() : GameClient.restart();
        ConnectionManager.get().close();
        GameClient.forgetServerMemory();
        if (newInstall) {
            try {
                // Deletes every store in the manager start() just installed; a null list means
                // there are none.
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; stores != null && i < stores.length; i++) {
                    RecordStore.deleteRecordStore(stores[i]);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Replaces the plain recorder that connect() registered.
        ConnectionManager.get().setListener(clientAndRecorder(client));
        // loading is cleared so that LoginScreen takes over at once.
        GameCanvas.loading = false;
        GameCanvas.showScreen(new LoginScreen());
        return client;
    }

    /** The client's MessageHandler, each frame recorded for the test first. */
    private static MessageHandler clientAndRecorder(final GameClient client) {
        return new MessageHandler() {
            public void onMessage(OfflinePacket packet) {
                try {
                    DataInputStream in = packet.getInput();
                    // The input can be read only once, so its bytes are copied and each receiver
                    // gets a new packet over the same array.
                    byte[] bytes = new byte[in.available()];
                    in.readFully(bytes);
                    client.onMessage(new OfflinePacket(packet.command, bytes));
                    // super.onMessage is MessageHandler's own handling, the real client's; the
                    // recorder gets the frame first.
                    super.onMessage(new OfflinePacket(packet.command, bytes));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * Searches all recorded frames, including ones already seen, and returns the first match or
     * null.
     */
    static GameClient.Frame find(GameClient client, int command, int sub) {
        synchronized (client.frames) {
            for (GameClient.Frame frame : client.frames) {
                if (frame.command == (byte) command && frame.sub() == (byte) sub) {
                    return frame;
                }
            }
        }
        return null;
    }

    /** Standard output from now on is also kept, for the server's lines. */
    private static StringBuffer capturePrinted() {
        final StringBuffer printed = new StringBuffer();
        final PrintStream to = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                to.write(b);
                // Each byte is appended as one char, which is exact for the ASCII lines searched;
                // multi-byte characters show up split.
                printed.append((char) b);
            }
        }, true));
        return printed;
    }

    private static void awaitText(StringBuffer printed, String text) {
        long end = System.currentTimeMillis() + 5000;
        // The server is pumped while waiting, since the line is printed during a pump.
        while (printed.indexOf(text) < 0) {
            assertTrue(System.currentTimeMillis() < end, "no line " + text);
            KhanhNguyen9872.pump();
            GameClient.sleep(5);
        }
    }

    /** The world's screen comes once the client's load of the map ends. */
    private static void awaitScreen(MenuScreen screen) {
        long end = System.currentTimeMillis() + 5000;
        // Both must hold: the given screen is current and the map load has finished.
        while (GameCanvas.currentScreen != screen || GameCanvas.loading) {
            assertTrue(System.currentTimeMillis() < end, "screen " + GameCanvas.currentScreen);
            KhanhNguyen9872.pump();
            GameClient.sleep(5);
        }
    }

    /** The monster count of a map frame: after the header, the position and the waypoints. */
    private static int monsterCount(byte[] map) {
        // Bytes 4 and 5 are an unsigned big-endian length. With map[4]=0 and map[5]=10, cursor = 7
        // + 10 + 4 = 21.
        int cursor = 7 + (((map[4] & 0xff) << 8) | (map[5] & 0xff)) + 4;
        // Skips the count byte and 8 bytes per waypoint: if map[21] is 2, the cursor moves to 21 +
        // 1 + 16 = 38, where the monster count byte sits.
        cursor += 1 + (map[cursor] & 0xff) * 8;
        return map[cursor] & 0xff;
    }
}
