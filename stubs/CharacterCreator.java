/**
 * Stand-in for the game client's CharacterCreator (the game client can't be had): the screen where
 * the player makes a character. The stand-in has no form to fill in: the player types the packet
 * the client's creator sends (see README, "Start"), and the next character list shows SlotMenu.
 */
public class CharacterCreator extends MenuScreen {
	private static CharacterCreator instance;

	public static CharacterCreator getInstance() {
		if (instance == null) {
			instance = new CharacterCreator();
		}
		return instance;
	}
}
