/**
 * Network job record; requests run on their own thread.
 */
public class NetworkJob {

    public short port;
    public short timeout;
    public String name;
    public boolean active = false;

    public NetworkJob(String name, short port, short timeout) {
        this.port = port;
        this.timeout = timeout;
        this.name = name;
    }

    public static void startThread(String name, String url,
            Command onSuccess, Command onFailure) {
        new Thread(new NetworkTask(url, name, url, onSuccess, onFailure)).start();
    }

    public static void startConnection() {
        // ConnectionManager keeps no worker thread to start.
    }
}
