/**
 * Stand-in for the game client's message dialog (the game client can't be had): a text and up to
 * three commands. While it is open it takes the soft keys instead of the screen.
 */
public class Dialog {
	public String text;
	public Command leftCommand;
	public Command centerCommand;
	public Command rightCommand;

	public void setInfo(String text, Command left, Command center, Command right) {
		this.text = text;
		this.leftCommand = left;
		this.centerCommand = center;
		this.rightCommand = right;
	}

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
}
