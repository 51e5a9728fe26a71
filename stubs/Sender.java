/**
 * Stand-in for the game client's Sender (the game client can't be had). The client's sender is
 * the thread that writes packets to the socket; offline, ConnectionManager.send hands each packet
 * to the server at once, so there is no sender thread to stop.
 */
public class Sender {
	public static void stop() {
	}
}
