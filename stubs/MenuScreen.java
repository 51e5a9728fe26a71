/**
 * Stand-in for the game client's MenuScreen (the game client can't be had): a screen with three
 * soft commands. initScreen runs each time the screen is shown, handleInput and update once a
 * frame while it is current; paint draws nothing.
 */
public class MenuScreen {
	public Command leftCommand;
	public Command centerCommand;
	public Command rightCommand;

	public void initScreen() {
	}

	public void paint(GameGraphics g) {
	}

	public void update() {
	}

	/** Soft keys: 12 left, 13 right, 5 (fire) the centre command. */
	public void handleInput() {
		Command command = null;
		if (GameCanvas.keyPressed[12]) {
			command = this.leftCommand;
		} else if (GameCanvas.keyPressed[13]) {
			command = this.rightCommand;
		} else if (GameCanvas.keyPressed[5]) {
			command = this.centerCommand;
		}

		if (command != null) {
			GameCanvas.clearKeys();
			command.performAction();
		}
	}

	public void show() {
		GameCanvas.showScreen(this);
	}
}
