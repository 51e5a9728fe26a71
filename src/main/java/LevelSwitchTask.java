/**
 * Switches level on a separate thread, clamping the index into GameWorld.levels (for example -3
 * becomes 0), then refreshes the game screen when connected and ends the loading state.
 */
public final class LevelSwitchTask implements Runnable {
	private final int levelIndex;

	LevelSwitchTask(final int levelIndex) {
		this.levelIndex = levelIndex;
	}

	public final void run() {
		try {
			int index;
			if ((index = this.levelIndex) < 0) {
				index = 0;
			}

			if (index >= GameWorld.levels.size()) {
				index = GameWorld.levels.size() - 1;
			}

			GameWorld.switchLevel(index);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		if (ConnectionManager.get().connected) {
			GameScreen.getInstance().refresh();
		}

		GameCanvas.finishLoading();
		GameCanvas.loading = false;
	}
}
