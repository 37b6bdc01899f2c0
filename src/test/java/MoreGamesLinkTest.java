import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesLinkTest {
    @Test
    public void theMoreGamesRowAsksThePlatformToOpenTheConfiguredUrl() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,Game\ncfgMoreGames: 1\ncfgMoreGamesGoToURL: 1\n"
                + "cfgMoreGamesURL: http://localhost/more\n");
        out.close();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        final GameCanvas g = Harness.toMainMenu("--propertiesjad", jad.getPath());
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
