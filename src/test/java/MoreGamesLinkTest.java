/*
 * Configures the more-games row to open a URL and captures standard output while that row is
 * chosen. The test waits for the URL to appear there, and the game is exiting afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesLinkTest {
    @Test
    public void theMoreGamesRowAsksThePlatformToOpenTheConfiguredUrl() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        final GameCanvas g = Harness.toMainMenu(Harness.properties(
                "cfgMoreGames: 1\ncfgMoreGamesGoToURL: 1\ncfgMoreGamesURL: http://localhost/more\n"));
        // Output is captured only after the start, and the finally block puts the console back
        // even if the wait times out.
        System.setOut(new PrintStream(log, true));
        try {
            Harness.choose(4);
            Harness.waitFor("the request", () -> log.toString().contains("http://localhost/more"));
        } finally {
            System.setOut(console);
        }
        assertTrue(g.exiting);
    }
}
