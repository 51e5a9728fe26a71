/**
 * Offline stand-in for the game connection: packets are handed to local handlers
 * instead of a socket.
 */
public final class ConnectionManager {

    /**
     * Shared instance returned by get() and used by offlineReceive, so incoming packets reach the
     * listener set on this object.
     */
    public static ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager get() {
        return instance;
    }

    public String status = "offline";
    public boolean connected;
    public boolean connecting;
    boolean ciphering;
    public static boolean reconnectEnabled = false;
    public static String host = "offline";
    public static int port = 0;
    public static byte serverLogin = 0;
    public MessageHandler listener;
    public long lastActivity;

    public ConnectionManager() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void disableReconnect() {
        reconnectEnabled = false;
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    /**
     * Returns early while connected or connecting, so repeated calls do not rerun the helper's
     * connect and startAsync. connecting is cleared only after both helper calls return, and
     * lastActivity then records when the link came up.
     */
    public void connect(String host, int port) {
        if (connected) return;
        if (connecting) return;
        connecting = true;
        
        ConnectionManager.host = host;
        ConnectionManager.port = port;
        
        KhanhNguyen9872.connect();
        KhanhNguyen9872.startAsync();
        connected = true;
        connecting = false;
        lastActivity = System.currentTimeMillis();
    }

    public static void wake() {
    }

    public static void sleep(long ms) {
    }

    /**
     * Wraps the command byte and body in an OfflinePacket and hands it to the listener on the
     * caller's thread; with no listener set, the packet is dropped.
     */
    public static void offlineReceive(byte cmd, byte[] body) {
        if (instance.listener != null) {
            instance.listener.onMessage(new OfflinePacket(cmd, body));
        }
    }

    public void send(OfflinePacket msg) {
        lastActivity = System.currentTimeMillis();
        KhanhNguyen9872.post(msg.offlineCommand(), msg.offlineBytes());
    }

    /**
     * Reset the connection. Stops sender and closes.
     */
    public void reset() {
        // Sender.stop runs first, so the sender is halted before closeAsync and flush run.
        Sender.stop();
        close();
    }

    /**
     * Close connection (without stopping sender).
     */
    public void close() {
        KhanhNguyen9872.closeAsync();
        KhanhNguyen9872.flush();
        connected = false;
        connecting = false;
        reconnectEnabled = false;
    }
}
