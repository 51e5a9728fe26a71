/**
 * Stand-in for the game client's CharacterRenderer (the game client can't be had). The client's
 * default body parts and frame layout are game data that is not in the tree: the stand-in holds
 * empty ones of the shape the screens index.
 */
public class CharacterRenderer {
	public static int[][][] frameParts = new int[1][4][3];
	private static PartSprite[] defaultHeads;

	public static void loadDefaults() {
		if (defaultHeads == null) {
			defaultHeads = new PartSprite[256];
		}
	}

	public static PartSprite defaultHead(byte kind) {
		loadDefaults();
		int index = kind & 0xff;
		if (defaultHeads[index] == null) {
			defaultHeads[index] = new PartSprite(new PartSprite.Frame[0]);
		}
		return defaultHeads[index];
	}
}
