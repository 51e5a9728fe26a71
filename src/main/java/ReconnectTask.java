/**
 * Repeatedly rebuilds the server session: it resets the connection, waits five seconds,
 * reconnects, logs in and reselects the remembered character, pausing between steps. The loop ends
 * once reconnecting is disabled or the game screen is current.
 */
public final class ReconnectTask implements Runnable {
	private ConnectionManager connection;

	ReconnectTask(final ConnectionManager connection) {
		this.connection = connection;
	}

	public final void run() {
		while (true) {
			try {
				GameCanvas.prepareReconnect();
				this.connection.reset();
				Thread.sleep(5000L);
				this.connection.connect(ConnectionManager.host, ConnectionManager.port);
				GameMidlet.serverLogin = ConnectionManager.serverLogin;
				ServerMessenger.getInstance().login(LoginScreen.userName, LoginScreen.password, "2.1.7");
				ConnectionManager.sleep(10000L);
				ServerMessenger.getInstance().selectCharacter(SlotMenu.selectedName);
				ConnectionManager.sleep(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!ConnectionManager.reconnectEnabled || GameCanvas.currentScreen == GameScreen.instance) {
				return;
			}
		}
	}
}
