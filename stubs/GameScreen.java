/**
 * Stand-in for the game client's GameScreen (the game client can't be had): the in-world screen.
 * It draws nothing; refresh takes the world's current level and says so on standard output.
 */
public class GameScreen extends MenuScreen {
	public static GameScreen instance;
	public static PartSprite[] partSprites = new PartSprite[0];
	public int level = -1;

	public static GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	public void refresh() {
		this.level = GameWorld.currentLevel;
		System.out.println("world: level " + (this.level + 1) + " of " + GameWorld.levels.size());
	}
}
