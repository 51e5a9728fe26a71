/**
 * Server table with the single "Offline" entry, always reported as available.
 */
public final class ServerList {

    public static int[] ports = new int[]{14444};
    public static String[] hosts = new String[]{"offline"};
    public static int[] serverIds = new int[]{0};
    public static String[] serverNames = new String[]{"Offline"};
    public static byte[] serverLogins = new byte[]{0};

    public static boolean isAvailable() {
        return true;
    }
}
