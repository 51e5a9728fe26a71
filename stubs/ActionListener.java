/**
 * Stand-in for the game client's ActionListener (the game client can't be had): what a Command
 * calls when it is chosen.
 */
public interface ActionListener {
	void onCommand(int id, Object param);
}
