/**
 * Stand-in for the game client's pop-up menu (the game client can't be had): a list of commands
 * and the selected item.
 */
public class CommandMenu {
	public int selectedItem;
	public boolean showing;
	public ElementList commands = new ElementList();

	public void open(ElementList commands) {
		this.commands = commands;
		this.selectedItem = 0;
		this.showing = true;
	}
}
