/**
 * Loads a stage on a separate thread, printing any failure, then refreshes the game screen if
 * connected and clears the loading state.
 */
public final class StageLoadTask implements Runnable {
	private final int stage;

	StageLoadTask(final int stage) {
		this.stage = stage;
	}

	public final void run() {
		try {
			GameWorld.loadStage(this.stage);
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
