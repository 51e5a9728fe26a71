/**
 * Stand-in for the game client's NetworkTask (the game client can't be had): sends a text to an
 * address (an "sms://" address for NetworkJob) through the J2ME Connector, then runs the success
 * command, or the failure command when the host can't open or write the connection.
 */

import java.io.OutputStream;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;

public class NetworkTask implements Runnable {
	private final String address;
	private final String text;
	private final String replyAddress;
	private final Command onSuccess;
	private final Command onFailure;

	public NetworkTask(String address, String text, String replyAddress, Command onSuccess, Command onFailure) {
		this.address = address;
		this.text = text;
		this.replyAddress = replyAddress;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	public void run() {
		boolean sent = false;
		Connection connection = null;
		try {
			connection = Connector.open(this.address);
			if (connection instanceof OutputConnection) {
				OutputStream out = ((OutputConnection) connection).openOutputStream();
				out.write(this.text.getBytes("UTF-8"));
				out.close();
				sent = true;
			}
		} catch (Throwable e) {
			System.out.println("network: " + this.address + ": " + e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ignored) {
				}
			}
		}
		Command command = sent ? this.onSuccess : this.onFailure;
		if (command != null) {
			command.performAction();
		}
	}
}
