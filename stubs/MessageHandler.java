/**
 * Stand-in for the game client's MessageHandler (the game client can't be had): it gets every
 * frame the server sends (ConnectionManager.offlineReceive) and does the client's part for the
 * frames the project's screens need. It decodes no game data: the other frames are only printed,
 * by PacketRecorder, when OfflinePacket is made.
 * - -28/-123 (versions, the answer to the login): asks for the four data tables and the character
 *   list;
 * - -28/-126 (character list): fills SlotMenu's slot arrays and shows SlotMenu (while no character
 *   is being loaded and the world is not shown);
 * - -28/-115 (small image): into the client's image cache;
 * - 125/1 (effect image): to EffectCache.loadEffect;
 * - 122/1 (an effect shown on the map: effect id, x, y, ...): its image from EffectCache.getEffect,
 *   which asks the server for it (125) while it has none;
 * - -18 (map): kept as a level of the world; while a load is awaited (a character chosen, a
 *   reconnect) StageLoadTask loads it, else LevelSwitchTask switches to it (gate, teleport, zone).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MessageHandler {
	public static volatile long lastMessageTime;

	public void onMessage(OfflinePacket packet) {
		lastMessageTime = System.currentTimeMillis();
		try {
			DataInputStream in = packet.getInput();
			switch (packet.command) {
			case -28:
				this.onSystem(in.readByte(), in);
				break;
			case 125:
				if (in.readByte() == 1) {
					short effectId = (short) in.readUnsignedByte();
					byte[] image = new byte[in.readInt()];
					in.readFully(image);
					EffectCache.loadEffect(effectId, image);
				}
				break;
			case 122:
				if (in.readByte() == 1) {
					EffectCache.getEffect((short) in.readUnsignedByte());
				}
				break;
			case -18:
				this.onMap(readRest(in));
				break;
			}
		} catch (Exception e) {
			System.out.println("client: frame " + packet.command + " not read: " + e);
		}
	}

	private void onSystem(byte subCode, DataInputStream in) throws IOException {
		if (subCode == -123) {
			ServerMessenger messenger = ServerMessenger.getInstance();
			messenger.requestData((byte) -122);
			messenger.requestData((byte) -121);
			messenger.requestData((byte) -120);
			messenger.requestData((byte) -119);
			messenger.requestData((byte) -101);
		} else if (subCode == -126) {
			this.onCharacterList(in);
		} else if (subCode == -115) {
			int imageId = in.readInt();
			byte[] image = new byte[in.readInt()];
			in.readFully(image);
			ImageCacheHolder.put(imageId, ImageDecoder.decode(image));
		}
	}

	/** Count, then per character: class, name, school, level, four part ids. */
	private void onCharacterList(DataInputStream in) throws IOException {
		SlotMenu menu = SlotMenu.getInstance();
		menu.slotKinds = new byte[4];
		menu.slotNames = new String[4];
		menu.slotDescriptions = new String[4];
		menu.slotCounts = new int[4];
		menu.slotIconA = new int[4];
		menu.slotIconB = new int[4];
		menu.slotIconC = new int[4];
		menu.slotIconD = new int[4];
		int count = in.readByte();
		StringBuffer line = new StringBuffer("slots:");
		for (int i = 0; i < 4; i++) {
			if (i < count) {
				menu.slotKinds[i] = in.readByte();
				menu.slotNames[i] = in.readUTF();
				menu.slotDescriptions[i] = in.readUTF();
				menu.slotCounts[i] = in.readUnsignedByte();
				menu.slotIconA[i] = in.readShort();
				menu.slotIconB[i] = in.readShort();
				menu.slotIconC[i] = in.readShort();
				menu.slotIconD[i] = in.readShort();
				line.append(' ').append(i).append(" \"").append(menu.slotNames[i]).append("\" ")
						.append(menu.slotDescriptions[i]).append(", level ").append(menu.slotCounts[i]).append(';');
			} else {
				line.append(' ').append(i).append(" empty;");
			}
		}
		System.out.println(line.toString());
		if (!GameCanvas.loading && GameCanvas.currentScreen != GameScreen.instance) {
			menu.show();
		}
	}

	private void onMap(byte[] frame) {
		GameWorld.levels.addElement(frame);
		int index = GameWorld.levels.size() - 1;
		Runnable task = GameCanvas.loading ? (Runnable) new StageLoadTask(index) : new LevelSwitchTask(index);
		GameCanvas.loading = true;
		new Thread(task).start();
	}

	private static byte[] readRest(DataInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
