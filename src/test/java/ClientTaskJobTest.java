/*
 * Runs the client code in-process against the offline server and checks that incoming packets
 * start the client's tasks: loading the map, switching level, reconnecting, fetching effect images
 * and sending an SMS. enterWorld resets the static client state, installs the recording Client
 * handler on ConnectionManager and logs in through ServerMessenger. waitFor then drives the client
 * by calling pump until a condition on static state holds, failing after a timeout. Client wraps
 * MessageHandler and stores every frame it receives as the command byte plus the body, so tests
 * can count replies and find them. useDevice installs a headless MicroEmulator device once, which
 * image decoding needs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

class ClientTaskJobTest {
    /**
     * Choosing a character: its map frame starts StageLoadTask, which shows the world. A gate:
     * the new map's frame starts LevelSwitchTask, which switches to it.
     */
    @Test
    void mapFramesStartStageLoadThenLevelSwitch() throws Exception {
        // The first map frame gives exactly one level, index 0, whose stored bytes begin with map
        // 22; reconnectEnabled must already be on once in the world.
        Client client = enterWorld(false);
        assertSame(GameScreen.getInstance(), GameCanvas.currentScreen);
        assertEquals(1, GameWorld.levels.size());
        assertEquals(0, GameScreen.getInstance().level);
        assertEquals(22, ((byte[]) GameWorld.levels.elementAt(0))[0]);
        assertTrue(ConnectionManager.reconnectEnabled);

        // Stepping to x 2580 and sending -17 crosses the gate; the second stored level begins with
        // map 27 and becomes level 1 once loading ends.
        client.send(1, GameClient.s(2580), GameClient.s(240));
        client.send(-17);
        waitFor(() -> GameWorld.levels.size() == 2 && !GameCanvas.loading);
        assertEquals(1, GameScreen.getInstance().level);
        assertEquals(27, ((byte[]) GameWorld.levels.elementAt(1))[0]);
        assertSame(GameScreen.getInstance(), GameCanvas.currentScreen);
    }

    /** A lost connection: ReconnectTask logs in again and re-enters with the character chosen. */
    @Test
    void reconnectTaskReentersWithTheSameCharacter() throws Exception {
        // enterWorld(true) creates "ann" in slot 1 first, so the re-entry must pick that slot
        // rather than slot 0.
        Client client = enterWorld(true);
        assertEquals("ann", GameClient.me().playerName);
        // Waits until the client shows x 300, so the re-entry can be checked against that
        // position.
        client.send(1, GameClient.s(300), GameClient.s(264));
        waitFor(() -> GameClient.me().posX == 300);

        // Marks the connection as dropped, then runs ReconnectTask on its own thread while the
        // test thread keeps pumping.
        ConnectionManager.get().connected = false;
        Thread reconnect = new Thread(new ReconnectTask(ConnectionManager.get()));
        reconnect.start();
        // Loading must be seen turning on first, or the next wait could pass on the state from
        // before the task began.
        waitFor(() -> GameCanvas.loading);
        // Allows 20 s; the wait ends only when the thread has finished, loading is over and
        // reconnect is enabled again.
        waitFor(() -> !reconnect.isAlive() && !GameCanvas.loading && ConnectionManager.reconnectEnabled, 20000);
        assertTrue(ConnectionManager.get().connected);
        assertEquals("ann", GameClient.me().playerName);
        assertEquals(300, GameClient.me().posX);
        // The re-entry must not add a level: there is still exactly one.
        assertEquals(1, GameWorld.levels.size());
        assertSame(GameScreen.getInstance(), GameCanvas.currentScreen);
        // Counts -28/-123 frames over both sessions, which must come to at least two.
        assertTrue(client.count(-28, -123) >= 2);
    }

    /**
     * An effect shown on the map (122/1, here the lantern parade's) makes the client look for its
     * image in EffectCache, which asks the server for it once (125) and keeps the reply.
     */
    @Test
    void effectOnTheMapIsFetchedIntoEffectCache() throws Exception {
        // The device must be set before any image is decoded.
        useDevice();
        Client client = enterWorld(false);
        // With the event active, using item 920 from its inventory slot with command 11 puts the
        // effect on the map.
        EventCalendar.activateEvent9();
        int slot = Inventory.addItem(920, 1, false, (byte) 0, (byte) 0);
        client.send(11, GameClient.b(slot));
        // Exactly one 125/1 request must follow the effect's appearance.
        waitFor(() -> client.count(125, 1) == 1);
        byte[] effect = client.find(122, 1);
        assertNotNull(effect);
        // The effect id is the unsigned byte after the sub, so a byte 0xC8 gives 200; EffectCache
        // keys its entries by the id's decimal string.
        short effectId = (short) (effect[1] & 0xff);
        EffectEntry entry = (EffectEntry) EffectCache.effectCache.get(String.valueOf(effectId));
        assertNotNull(entry);
        // lastRequestTime is set when the request goes out, and the image fills in once the reply
        // has been pumped through.
        assertTrue(entry.lastRequestTime > 0);
        waitFor(() -> entry.image != null);

        // getEffect returns the cached entry for a known id; for id 6 it creates an entry on the
        // first call and returns the same one on the second.
        assertSame(entry, EffectCache.getEffect(effectId));
        EffectEntry other = EffectCache.getEffect((short) 6);
        assertSame(other, EffectCache.getEffect((short) 6));
        waitFor(() -> other.image != null);
        // Another 300 ms of pumping leaves time for any repeat request, yet there must be only two
        // in all, one per id.
        pumpFor(300);
        assertEquals(2, client.count(125, 1));
    }

    /**
     * An SMS (the client's top-up): StringUtils.sendSms sends it on its own thread through the
     * host's Connector; this host has no SMS, so the canvas says it was not sent.
     */
    @Test
    void smsTaskEndsWithTheCanvasResult() throws Exception {
        useDevice();
        // A fresh GameCanvas and a cleared dialog let the wait below see only the dialog that the
        // SMS result sets.
        GameClient.start();
        new GameCanvas(null);
        GameCanvas.currentDialog = null;
        // sendSms returns before the result is known, so the test waits until a dialog appears.
        StringUtils.sendSms("TEST", (short) 8785);
        waitFor(() -> GameCanvas.currentDialog != null);
        assertEquals("SMS not sent", GameCanvas.currentDialog.text);
        assertEquals(8882, GameCanvas.currentDialog.centerCommand.id);
    }

    /** Logs in as LoginScreen does, picks a slot on SlotMenu (creating "ann" first if asked). */
    private static Client enterWorld(boolean second) throws Exception {
        // Clears the static state earlier tests leave behind: loading off, a MenuScreen shown and
        // an empty world.
        GameClient.start();
        GameCanvas.loading = false;
        GameCanvas.currentScreen = new MenuScreen();
        GameWorld.clear();
        Client client = new Client();
        // The Client must be the listener before login, so that every reply passes through its
        // recording step.
        ConnectionManager.get().setListener(client);
        ServerMessenger.getInstance().login("-1", "12345", "2.1.7");
        waitFor(() -> GameCanvas.currentScreen == SlotMenu.getInstance());
        if (second) {
            // -28 with sub -125 creates "ann" with the two byte arguments given, and the wait
            // holds until SlotMenu lists the name in slot 1.
            client.send(-28, GameClient.b(-125), "ann", GameClient.b(0), GameClient.b(1));
            waitFor(() -> "ann".equals(SlotMenu.getInstance().slotNames[1]));
        }
        SlotMenu.getInstance().selected = second ? 1 : 0;
        // Command 1000 on SlotMenu enters with the selected slot and turns loading on at once,
        // before any reply arrives.
        SlotMenu.getInstance().onCommand(1000, null);
        assertTrue(GameCanvas.loading);
        waitFor(() -> GameCanvas.currentScreen == GameScreen.getInstance() && !GameCanvas.loading);
        return client;
    }

    /** The device MicroEmulator's Headless host sets up, so that images decode as in the program. */
    private static void useDevice() throws Exception {
        // Once a device is set, later calls leave it in place.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // The context supplies a headless display, input and fonts, loads resources from the test
        // classpath and always refuses platform requests.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return ClientTaskJobTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The J2SE device is built from DeviceImpl's default location with the test class loader.
        DeviceFactory.setDevice(DeviceImpl.create(context, ClientTaskJobTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /**
     * Pumps for a fixed time with no condition to meet, for checks that something did not happen.
     */
    private static void pumpFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 5000);
    }

    /** Runs the client's main loop part (pump) until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long ms) {
        // The condition is checked before each pass, so one already true returns without pumping;
        // otherwise it pumps and sleeps 5 ms per pass and fails with "timed out" once ms have
        // gone.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            KhanhNguyen9872.pump();
            GameClient.sleep(5);
        }
    }

    /** The client's own MessageHandler, keeping a copy of each frame for the test. */
    private static final class Client extends MessageHandler {
        final List<byte[]> frames = new ArrayList<byte[]>();

        /**
         * The body is marked before the real handler reads it and reset afterwards, so the copy
         * holds the bytes the handler consumed; the mark allows 1 << 20 bytes of reading before
         * the reset.
         */
        public void onMessage(OfflinePacket packet) {
            try {
                DataInputStream in = packet.getInput();
                in.mark(1 << 20);
                super.onMessage(packet);
                in.reset();
                // Each stored frame is the command byte followed by the body, so frame[1] is the
                // sub.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(packet.command);
                out.write(in.readAllBytes());
                // Every access to frames is synchronized, since find and count read the list while
                // onMessage adds to it.
                synchronized (frames) {
                    frames.add(out.toByteArray());
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Command and sub are cast to byte before comparing, so negative commands such as -28
         * match as stored; returns the first match without its command byte, or null when none
         * matches.
         */
        byte[] find(int command, int sub) {
            synchronized (frames) {
                for (byte[] frame : frames) {
                    if (frame[0] == (byte) command && frame.length > 1 && frame[1] == (byte) sub) {
                        return java.util.Arrays.copyOfRange(frame, 1, frame.length);
                    }
                }
            }
            return null;
        }

        int count(int command, int sub) {
            int n = 0;
            synchronized (frames) {
                for (byte[] frame : frames) {
                    if (frame[0] == (byte) command && frame.length > 1 && frame[1] == (byte) sub) {
                        n++;
                    }
                }
            }
            return n;
        }

        /** A packet as the client sends it (ServerMessenger.send). */
        void send(int command, Object... values) throws Exception {
            // Writes each value by its type: a Byte as one byte, a Short as two, and anything else
            // is cast to String and written with writeUTF.
            OfflinePacket packet = new OfflinePacket((byte) command);
            DataOutputStream out = packet.getOutput();
            for (Object value : values) {
                if (value instanceof Byte) {
                    out.writeByte((Byte) value);
                } else if (value instanceof Short) {
                    out.writeShort((Short) value);
                } else {
                    out.writeUTF((String) value);
                }
            }
            ServerMessenger.getInstance().send(packet);
        }
    }
}
