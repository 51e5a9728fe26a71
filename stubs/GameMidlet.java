/**
 * Stand-in for the game client's GameMidlet (the game client can't be had): the MIDlet the J2ME
 * host starts (MicroEmulator: org.microemu.app.Headless --rms file --appclassloader system
 * GameMidlet). It creates the client's objects, registers the client's MessageHandler with
 * ConnectionManager, shows LoginScreen and starts the main loop (GameCanvas.run).
 *
 * Lines typed on standard input do what a player's keys do, one line a frame once the client is
 * idle (no frame from the server for half a second, or two seconds since the last line; no load
 * under way):
 *   press ID          runs the command with that action id (dialog, menu, then the current screen)
 *   key N             presses key N for one frame (2 up, 4 left, 6 right, 8 down, 5 fire,
 *                     12 left soft key, 13 right soft key)
 *   send CMD VALUES   sends the packet a client action sends: command byte, then values typed as
 *                     b:1 (byte) s:228 (short) i:5 (int) l:9 (long) u:text (UTF; u:"two words")
 *   sms TEXT CODE     sends the text by SMS to the short code, as the client's top-up menu does
 *                     (StringUtils.sendSms); the canvas then says whether it was sent
 *   drop              the connection is lost, as when a socket breaks (reconnect follows if on)
 *   quit              closes the connection (the server saves) and ends
 * The end of the input ends the program too, once no frame has come for two seconds (at most ten
 * seconds after it).
 */

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
	public static String IP = ServerList.hosts[0];
	public static int PORT = ServerList.ports[0];
	public static byte serverLogin = ServerList.serverLogins[0];
	private static final int EOF_QUIET_MS = 2000;
	private static final int EOF_WAIT_MS = 10000;
	private final Vector lines = new Vector();
	private volatile boolean inputEnded;
	private long inputEndSeen;
	private boolean started;
	private GameCanvas canvas;
	private LoginScreen loginScreen;

	protected void startApp() {
		if (this.started) {
			return;
		}
		this.started = true;
		try {
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		} catch (Exception ignored) {
		}
		this.canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(this.canvas);
		ConnectionManager.get().setListener(new MessageHandler());
		this.loginScreen = new LoginScreen();
		GameCanvas.showScreen(this.loginScreen);
		Thread reader = new Thread(this, "input");
		reader.setDaemon(true);
		reader.start();
		this.canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stop();
		}
	}

	/** SlotMenu's back: the login screen again. */
	public void returnToLogin() {
		GameWorld.clear();
		GameCanvas.loading = false;
		GameCanvas.showScreen(this.loginScreen);
	}

	/** Reads standard input into the queue of typed lines. */
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				this.lines.addElement(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.inputEnded = true;
	}

	/** The next typed line, "quit" once the input has ended and the server is quiet, else null. */
	String nextLine() {
		if (!this.lines.isEmpty()) {
			String line = (String) this.lines.elementAt(0);
			this.lines.removeElementAt(0);
			return line;
		}
		if (this.inputEnded) {
			long now = System.currentTimeMillis();
			if (this.inputEndSeen == 0L) {
				this.inputEndSeen = now;
			}
			if (now - MessageHandler.lastMessageTime >= EOF_QUIET_MS || now - this.inputEndSeen >= EOF_WAIT_MS) {
				return "quit";
			}
		}
		return null;
	}

	void runLine(String line) {
		Vector words = split(line.trim());
		if (words.isEmpty() || ((String) words.elementAt(0)).startsWith("#")) {
			return;
		}
		System.out.println("> " + line.trim());
		String verb = (String) words.elementAt(0);
		try {
			if (verb.equals("press") && words.size() == 2) {
				if (!GameCanvas.press(Integer.parseInt((String) words.elementAt(1)))) {
					System.out.println("no command " + words.elementAt(1) + " here");
				}
			} else if (verb.equals("key") && words.size() == 2) {
				GameCanvas.keyPressed[Integer.parseInt((String) words.elementAt(1))] = true;
			} else if (verb.equals("send") && words.size() >= 2) {
				this.send(words);
			} else if (verb.equals("sms") && words.size() == 3) {
				StringUtils.sendSms((String) words.elementAt(1), Short.parseShort((String) words.elementAt(2)));
			} else if (verb.equals("drop")) {
				ConnectionManager.get().connected = false;
			} else if (verb.equals("quit")) {
				this.quit();
			} else {
				System.out.println("typed lines: press ID | key N | send CMD b:1 s:2 i:3 l:4 u:text | sms TEXT CODE | drop | quit");
			}
		} catch (Exception e) {
			System.out.println("not done: " + e);
		}
	}

	private void send(Vector words) throws Exception {
		OfflinePacket packet = new OfflinePacket((byte) Integer.parseInt((String) words.elementAt(1)));
		DataOutputStream out = packet.getOutput();
		for (int i = 2; i < words.size(); i++) {
			String word = (String) words.elementAt(i);
			int colon = word.indexOf(':');
			String type = colon < 0 ? "" : word.substring(0, colon);
			String value = word.substring(colon + 1);
			if (type.equals("b")) {
				out.writeByte(Integer.parseInt(value));
			} else if (type.equals("s")) {
				out.writeShort(Integer.parseInt(value));
			} else if (type.equals("i")) {
				out.writeInt(Integer.parseInt(value));
			} else if (type.equals("l")) {
				out.writeLong(Long.parseLong(value));
			} else if (type.equals("u")) {
				out.writeUTF(value);
			} else {
				throw new IllegalArgumentException("value " + word + " (b: s: i: l: u:)");
			}
		}
		ServerMessenger.getInstance().send(packet);
	}

	/** Words split at spaces; "..." keeps spaces in one word (u:"two words"). */
	private static Vector split(String line) {
		Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		boolean quoted = false;
		boolean any = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ' ' && !quoted) {
				if (any) {
					words.addElement(word.toString());
				}
				word.setLength(0);
				any = false;
			} else {
				word.append(c);
				any = true;
			}
		}
		if (any) {
			words.addElement(word.toString());
		}
		return words;
	}

	/** Closes the connection (the server saves what changed) and ends the program. */
	public void quit() {
		try {
			ConnectionManager.get().reset();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		this.destroyApp(true);
		this.notifyDestroyed();
		System.exit(0);
	}
}
