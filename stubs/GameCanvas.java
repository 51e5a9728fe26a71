/**
 * Stand-in for the game client's GameCanvas (the game client can't be had): the screen state the
 * project's screens set and read, the dialogs, and the main loop. It draws nothing: what the
 * player would see (the current screen, its commands, a dialog, the pop-up menu, loading) is
 * printed on standard output whenever it changes, one "screen ..." line.
 *
 * Each frame the main loop hands the queued server frames to the client (KhanhNguyen9872.pump),
 * trims the client's image cache, runs the current screen's (or dialog's) handleInput and update,
 * releases the keys, and then takes the next typed line when the client is idle.
 */

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements ActionListener, Runnable {
	public static GameCanvas instance;
	public static GameMidlet app;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int centerY;
	/** The stand-in is a keypad phone: the screens take keys, not the pointer. */
	public static boolean isTouch = false;
	public static boolean settingOff;
	public static int backgroundMode;
	public static int background;
	public static volatile boolean loading;
	public static String loadingText;
	public static boolean[] keyPressed = new boolean[16];
	public static boolean pointerReleased;
	public static boolean pointerClicked;
	public static boolean pointerDown;
	public static int pointerX;
	public static int pointerY;
	public static CommandMenu menu = new CommandMenu();
	public static Dialog currentDialog;
	public static Dialog messageDialog = new Dialog();
	public static MenuScreen registerScreen = new MenuScreen();
	public static volatile MenuScreen currentScreen;
	private static final int FRAME_MS = 50;
	/** A typed line is taken once no frame has come for this long, or this long after the last. */
	private static final int IDLE_MS = 500;
	private static final int BUSY_MS = 2000;
	private static final int LOADING_WAIT_MS = 10000;
	private volatile boolean running;
	private String shownState = "";
	private Thread reconnectThread;

	public GameCanvas(GameMidlet midlet) {
		instance = this;
		app = midlet;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		halfWidth = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	protected void paint(Graphics g) {
	}

	public void start() {
		this.running = true;
		new Thread(this, "main-loop").start();
	}

	public void stop() {
		this.running = false;
	}

	public void run() {
		long lastLine = 0L;
		while (this.running) {
			long start = System.currentTimeMillis();
			try {
				KhanhNguyen9872.pump();
				KhanhNguyen9872.trimClientImageCache();
				MenuScreen screen = currentScreen;
				if (currentDialog != null) {
					currentDialog.handleInput();
				} else if (screen != null) {
					screen.handleInput();
				}
				if (screen != null) {
					screen.update();
				}
				clearKeys();
				clearPointer();
				this.checkConnection();
				this.printState();
				long now = System.currentTimeMillis();
				long quiet = now - Math.max(MessageHandler.lastMessageTime, lastLine);
				boolean waiting = loading && now - lastLine < LOADING_WAIT_MS;
				if ((quiet >= IDLE_MS || now - lastLine >= BUSY_MS) && !waiting) {
					String line = app.nextLine();
					if (line != null) {
						app.runLine(line);
						lastLine = System.currentTimeMillis();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/** A lost connection with reconnect on starts the client's ReconnectTask, one at a time. */
	private void checkConnection() {
		if (this.reconnectThread != null && !this.reconnectThread.isAlive()) {
			this.reconnectThread = null;
		}
		if (this.reconnectThread == null && ConnectionManager.reconnectEnabled && !ConnectionManager.get().connected) {
			System.out.println("connection lost: reconnecting");
			this.reconnectThread = new Thread(new ReconnectTask(ConnectionManager.get()));
			this.reconnectThread.start();
		}
	}

	private void printState() {
		String state = describe();
		if (!state.equals(this.shownState)) {
			this.shownState = state;
			System.out.println(state);
		}
	}

	static String describe() {
		StringBuffer sb = new StringBuffer("screen ");
		MenuScreen screen = currentScreen;
		if (screen == null) {
			sb.append("-");
		} else {
			sb.append(screen.getClass().getName());
			if (screen instanceof SlotMenu) {
				sb.append(" selected=").append(((SlotMenu) screen).selected);
			} else if (screen instanceof GameScreen) {
				sb.append(" level=").append(((GameScreen) screen).level + 1).append('/').append(GameWorld.levels.size());
			}
			appendCommands(sb, screen.leftCommand, screen.centerCommand, screen.rightCommand);
		}
		if (loading) {
			sb.append(" | loading");
			if (loadingText != null) {
				sb.append(" \"").append(loadingText).append('"');
			}
		}
		if (currentDialog != null) {
			sb.append(" | dialog \"").append(currentDialog.text).append('"');
			appendCommands(sb, currentDialog.leftCommand, currentDialog.centerCommand, currentDialog.rightCommand);
		}
		if (menu.showing) {
			sb.append(" | menu");
			for (int i = 0; i < menu.commands.size(); i++) {
				appendCommand(sb, " ", (Command) menu.commands.elementAt(i));
			}
		}
		return sb.toString();
	}

	private static void appendCommands(StringBuffer sb, Command left, Command center, Command right) {
		appendCommand(sb, " left=", left);
		appendCommand(sb, " center=", center);
		appendCommand(sb, " right=", right);
	}

	private static void appendCommand(StringBuffer sb, String name, Command command) {
		sb.append(name);
		if (command == null) {
			sb.append('-');
		} else {
			sb.append(command.id);
			if (command.label != null && command.label.length() > 0) {
				sb.append(" \"").append(command.label).append('"');
			}
		}
	}

	/**
	 * What choosing a command with that id does: the open dialog's, the open menu's or the current
	 * screen's command with that id; else the id goes to the current screen's (or, for the
	 * canvas's own ids, the canvas's) action handler, as the screen's commands pass it.
	 */
	static boolean press(int id) {
		Command command = null;
		if (currentDialog != null) {
			command = find(id, currentDialog.leftCommand, currentDialog.centerCommand, currentDialog.rightCommand);
		}
		if (command == null && menu.showing) {
			for (int i = 0; i < menu.commands.size() && command == null; i++) {
				Command c = (Command) menu.commands.elementAt(i);
				if (c.id == id) {
					command = c;
				}
			}
		}
		MenuScreen screen = currentScreen;
		if (command == null && screen != null) {
			command = find(id, screen.leftCommand, screen.centerCommand, screen.rightCommand);
		}
		if (command != null) {
			command.performAction();
			return true;
		}
		if (id == 8882 || id == 8885 || id == 8886 || id == 88827 || id == 88828) {
			instance.onCommand(id, null);
			return true;
		}
		if (screen instanceof ActionListener) {
			((ActionListener) screen).onCommand(id, null);
			return true;
		}
		return false;
	}

	private static Command find(int id, Command left, Command center, Command right) {
		if (left != null && left.id == id) {
			return left;
		}
		if (center != null && center.id == id) {
			return center;
		}
		if (right != null && right.id == id) {
			return right;
		}
		return null;
	}

	/** The canvas's own commands: soft keys, closing a dialog, the SMS results. */
	public void onCommand(int id, Object param) {
		switch (id) {
		case 8882:
			currentDialog = null;
			menu.showing = false;
			break;
		case 8885:
			app.quit();
			break;
		case 8886:
			System.out.println("the client's options menu is not part of the stand-in");
			break;
		case 88827:
			showMessage("SMS sent", 8882);
			break;
		case 88828:
			showMessage("SMS not sent", 8882);
			break;
		}
	}

	public static void showScreen(MenuScreen screen) {
		currentDialog = null;
		menu.showing = false;
		currentScreen = screen;
		screen.initScreen();
	}

	public static boolean isPointerIn(int x, int y, int w, int h) {
		return pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
	}

	public static void clearKeys() {
		for (int i = 0; i < keyPressed.length; i++) {
			keyPressed[i] = false;
		}
	}

	public static void clearPointer() {
		pointerDown = false;
		pointerReleased = false;
		pointerClicked = false;
	}

	public static void setBackground(int type) {
		background = type;
	}

	public static void paintBackground(GameGraphics g) {
	}

	public static void connect() {
		ConnectionManager.get().connect(GameMidlet.IP, GameMidlet.PORT);
	}

	/** Before a login: the world of an earlier login is dropped. */
	public static void prepareLogin() {
		GameWorld.clear();
	}

	public static void prepareReconnect() {
		showLoading(Texts.pleaseWait);
	}

	public static void resetGame() {
		GameWorld.clear();
		loading = false;
		loadingText = null;
	}

	public static void clearDialogs() {
		currentDialog = null;
		menu.showing = false;
	}

	public static void clearScreen() {
		clearDialogs();
		clearKeys();
		clearPointer();
	}

	public static void showMessage(String text, int commandId) {
		messageDialog.setInfo(text, null, new Command(Texts.select, instance, commandId, null), null);
		currentDialog = messageDialog;
	}

	public static void showYesNo(String text, Command yes, Command no) {
		messageDialog.setInfo(text, yes, null, no);
		currentDialog = messageDialog;
	}

	public static void showLoading(String text) {
		loadingText = text;
		loading = true;
	}

	/** After a map load or level switch: the world's screen is shown, and reconnecting is on. */
	public static void finishLoading() {
		loadingText = null;
		if (GameWorld.hasLevel()) {
			if (currentScreen != GameScreen.getInstance()) {
				showScreen(GameScreen.getInstance());
			}
			ConnectionManager.reconnectEnabled = true;
		}
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
}
