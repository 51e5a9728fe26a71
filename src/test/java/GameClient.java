/*
 * Drives the game's server from tests as its client would. It swaps in an in-memory RecordStore,
 * registers a recorder with ConnectionManager, connects, sends command packets and then calls the
 * server's pump() until the expected replies arrive. Every reply goes into `frames` in arrival
 * order. The `seen` cursor makes each await or settle look only at frames that came after the last
 * one consumed. start(), reconnect() and restart() differ only in whether the store is replaced
 * and whether the server's cached accounts are dropped.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the client side of the jobs' tests. It registers itself as the client's message
 * listener with ConnectionManager, connects, sends packets through ConnectionManager.send and pumps
 * the server's frames back through KhanhNguyen9872.pump(), recording each one. The RecordStore is
 * MicroEmulator's, kept in memory (the same store survives reconnect(), a fresh one comes with
 * start()).
 */
final class GameClient extends MessageHandler {
    /** One frame the server sent: its command byte and its bytes. */
    static final class Frame {
        final byte command;
        final byte[] bytes;

        Frame(byte command, byte[] bytes) {
            this.command = command;
            this.bytes = bytes;
        }

        /**
         * The first byte serves as the sub-command; an empty frame gives 0, so await(command, 0)
         * also matches an empty frame of that command.
         */
        byte sub() {
            return bytes.length > 0 ? bytes[0] : 0;
        }

        DataInputStream in() {
            // Each call returns a fresh stream from byte 0, so a frame can be read more than once.
            return new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        }

        /** The frame's bytes read as text, for looking for a message the server wrote with writeUTF. */
        String text() {
            // The whole frame is decoded, length prefixes and binary fields included. writeUTF's
            // modified UTF-8 equals standard UTF-8 for ordinary characters, so contains() still
            // finds a written string inside the noise.
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * All frames since this client connected. Every access synchronizes on the list itself,
     * because onMessage adds to it.
     */
    final List<Frame> frames = new ArrayList<Frame>();
    /**
     * Index of the first frame that no await or settle has looked at yet. It only grows, and each
     * new client starts again at 0.
     */
    private int seen;

    private GameClient() {
    }

    /** A new program on a new RecordStore (no save yet), connected. */
    static GameClient start() {
        // The close comes first so that the save it causes lands in the previous store, not in the
        // fresh one installed next.
        ConnectionManager.get().close();
        useRecordStore(new MemoryRecordStoreManager());
        // The cached accounts are dropped after the swap, so the server reads them from the new,
        // empty store.
        forgetServerMemory();
        return connect();
    }

    /** Closes the connection (the server saves) and connects again; the server keeps its memory. */
    static GameClient reconnect() {
        ConnectionManager.get().close();
        // Without forgetServerMemory the server keeps using its in-memory accounts instead of
        // rereading the store.
        return connect();
    }

    /** The program ends (the connection closes, the server saves) and starts again on the same store. */
    static GameClient restart() {
        ConnectionManager.get().close();
        forgetServerMemory();
        return connect();
    }

    /**
     * As in a new process: the server loads its accounts once per process, so they are dropped to be
     * read again from the RecordStore.
     */
    static void forgetServerMemory() {
        try {
            // Both fields are static, so set() takes a null target; nulling them makes the server
            // load them again on next use.
            for (String name : new String[] {"accounts", "pendingPayload"}) {
                java.lang.reflect.Field field = KhanhNguyen9872.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field ends the test here instead of leaving stale server state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    private static GameClient connect() {
        GameClient client = new GameClient();
        // The listener is registered before connect(), so frames the server sends as soon as it
        // connects are already recorded.
        ConnectionManager.get().setListener(client);
        ConnectionManager.get().connect(ServerList.hosts[0], ServerList.ports[0]);
        // Bots are switched off again on every connection, whatever the saved setting is.
        bots(false);
        return client;
    }

    private static void useRecordStore(final RecordStoreManager manager) {
        // Only what the RecordStore layer needs is given a value; resources come from the test
        // class path, so files the tests ship can be loaded.
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return manager;
            }

            public org.microemu.app.launcher.Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return GameClient.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The manager is initialised with the emulator before that emulator is registered with
        // MIDletBridge, so a store opened right after sees a ready manager.
        manager.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    public void onMessage(OfflinePacket packet) {
        try {
            DataInputStream in = packet.getInput();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the payload until end of stream (read returns -1), so payloads longer than
            // the 4096-byte buffer are kept whole.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            synchronized (frames) {
                frames.add(new Frame(packet.command, out.toByteArray()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a packet as the client does: the command byte, then the values (Byte, Short, Integer,
     * Long, Boolean, String as UTF, byte[] as raw bytes).
     */
    void send(int command, Object... values) {
        // The command is cast to a byte, so send(-29) and send(227) put the same byte on the wire.
        OfflinePacket packet = new OfflinePacket((byte) command);
        DataOutputStream out = packet.getOutput();
        try {
            for (Object value : values) {
                // Each value is written at the width of its boxed type. A plain int literal is
                // boxed as Integer and writes 4 bytes, which is why callers wrap single bytes with
                // b() and shorts with s().
                if (value instanceof Byte) {
                    out.writeByte((Byte) value);
                } else if (value instanceof Short) {
                    out.writeShort((Short) value);
                } else if (value instanceof Integer) {
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeLong((Long) value);
                } else if (value instanceof Boolean) {
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof String) {
                    out.writeUTF((String) value);
                } else {
                    // Any other type is cast to byte[] and written raw with no length prefix, as
                    // the 112 and 19 calls rely on; a different type fails with
                    // ClassCastException.
                    out.write((byte[]) value);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ConnectionManager.get().send(packet);
    }

    /**
     * Switches the bot players on or off, as their menu entry does, without saving the switch. The
     * tests start with them off: their squads walk from village to village by the hour, and one on
     * the player's map would join the fights and make the results depend on the time of day.
     */
    static void bots(boolean on) {
        try {
            // The getter runs before the reflective write, so the value written next is the one
            // the field holds afterwards.
            BossSaveStore.isBotEnabled();
            java.lang.reflect.Field enabled = BossSaveStore.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cast keeps only the low 8 bits: b(-127) stays -127 and b(200) becomes -56.
     */
    static Byte b(int value) {
        return Byte.valueOf((byte) value);
    }

    static Short s(int value) {
        return Short.valueOf((short) value);
    }

    /** Pumps until a frame that the test has not seen yet matches, and returns it; fails after 5 s. */
    Frame await(Predicate<Frame> match) {
        // Five-second deadline, measured from the call.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            KhanhNguyen9872.pump();
            synchronized (frames) {
                // Every unseen frame is consumed, whether it matches or not. A frame skipped here
                // is never offered to a later await; only describe() and direct reads of `frames`
                // still see it.
                while (seen < frames.size()) {
                    Frame frame = frames.get(seen++);
                    if (match.test(frame)) {
                        return frame;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                // The message lists all frames as command/sub, including those already seen.
                throw new AssertionError("no such frame; got " + describe());
            }
            sleep(5);
        }
    }

    Frame await(int command) {
        return await(f -> f.command == (byte) command);
    }

    Frame await(int command, int sub) {
        return await(f -> f.command == (byte) command && f.sub() == (byte) sub);
    }

    /** Pumps until a frame carries the text. */
    Frame awaitText(String text) {
        return await(f -> f.text().contains(text));
    }

    /** Pumps until the server has been quiet for a while; returns the frames that came. */
    List<Frame> settle() {
        // Frames that arrived earlier but were never consumed are part of the returned list as
        // well.
        int from = seen;
        long quietSince = System.currentTimeMillis();
        // Starting at -1 makes the first pass always reset the quiet clock, so the wait lasts at
        // least 300 ms.
        int count = -1;
        while (System.currentTimeMillis() - quietSince < 300) {
            KhanhNguyen9872.pump();
            synchronized (frames) {
                if (frames.size() != count) {
                    count = frames.size();
                    // Any new frame restarts the 300 ms quiet period, so a steady stream of frames
                    // keeps settle() running.
                    quietSince = System.currentTimeMillis();
                }
            }
            sleep(5);
        }
        synchronized (frames) {
            // Everything received so far is marked seen, so the next await only looks at frames
            // that come later.
            seen = frames.size();
            return new ArrayList<Frame>(frames.subList(from, frames.size()));
        }
    }

    /** A new program (start()) with a new character, of class 0 and level 1, in the world. */
    static GameClient play(String name) {
        GameClient client = start();
        client.login();
        client.create(name, 0, 1);
        client.enter(name);
        return client;
    }

    /** Logs in (the default account) and waits for the character list. */
    Frame login() {
        // The server answers -28/-123 first; the second request is sent only after that reply,
        // then the wait is for the character list, -28/-126.
        send(-29, b(-127), "-1", "12345", "2.1.7");
        await(-28, -123);
        send(-28, b(-101));
        return await(-28, -126);
    }

    /** Creates a character as the creator sends it: name, class byte, level byte. */
    Frame create(String name, int kind, int level) {
        send(-28, b(-125), name, b(kind), b(level));
        return await(-28, -126);
    }

    /** Enters the world with the named character and waits until the startup frames are sent. */
    void enter(String name) {
        send(-28, b(-126), name);
        // Waits for the first -18 frame, then settle() consumes the rest of the startup burst so
        // later awaits start after it.
        await(-18);
        settle();
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        synchronized (frames) {
            for (Frame frame : frames) {
                // Output looks like "-28/-123 -28/-126 ", one entry per frame in arrival order.
                text.append(frame.command).append('/').append(frame.sub()).append(' ');
            }
        }
        return text.toString();
    }

    static KhanhNguyen9872.Character me() {
        return KhanhNguyen9872.currentPlayer();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of swallowed; the calling loop keeps going
            // until its own deadline.
            Thread.currentThread().interrupt();
        }
    }
}
