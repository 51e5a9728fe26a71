/**
 * Stand-in for the game client's ServerMessenger (the game client can't be had): builds the
 * client's packets as the server's dispatch reads them and sends them with ConnectionManager.send.
 */

import java.io.DataOutputStream;
import java.io.IOException;

public class ServerMessenger {
	private static ServerMessenger instance;

	public static ServerMessenger getInstance() {
		if (instance == null) {
			instance = new ServerMessenger();
		}
		return instance;
	}

	/** -29, sub-code -127: the login. */
	public void login(String user, String password, String version) {
		try {
			OfflinePacket packet = new OfflinePacket((byte) -29);
			DataOutputStream out = packet.getOutput();
			out.writeByte(-127);
			out.writeUTF(user);
			out.writeUTF(password);
			out.writeUTF(version);
			this.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** -28, sub-code -126: enter the world with the character of that name. */
	public void selectCharacter(String name) {
		try {
			OfflinePacket packet = new OfflinePacket((byte) -28);
			DataOutputStream out = packet.getOutput();
			out.writeByte(-126);
			out.writeUTF(name);
			this.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 125, kind 1: the image of an effect. */
	public void requestEffect(short effectId) {
		try {
			OfflinePacket packet = new OfflinePacket((byte) 125);
			DataOutputStream out = packet.getOutput();
			out.writeByte(1);
			out.writeShort(effectId);
			this.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** -28 with a sub-code alone: a data table (-122..-119) or the character list (-101). */
	public void requestData(byte subCode) {
		try {
			OfflinePacket packet = new OfflinePacket((byte) -28);
			packet.getOutput().writeByte(subCode);
			this.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(OfflinePacket packet) {
		ConnectionManager.get().send(packet);
	}
}
