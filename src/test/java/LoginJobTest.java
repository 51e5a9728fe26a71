import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoginJobTest {
    @Test
    void logInCreateAndEnterTheWorld() throws Exception {
        GameClient client = GameClient.start();
        GameClient.Frame list = client.login();
        assertTrue(list.text().contains("admin"));
        GameClient.Frame after = client.create("ann", 0, 1);
        assertTrue(after.text().contains("ann"));
        client.enter("ann");
        assertEquals("ann", GameClient.me().playerName);
        assertEquals(22, GameClient.me().mapId);
    }
}
