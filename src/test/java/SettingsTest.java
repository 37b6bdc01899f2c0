/*
 * Checks that settings and level scores come back after a restart when storage is file-backed. It
 * also checks that a preferences record with a wrong checksum is not applied on load, and that a
 * correct record is written in its place.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsAndScoresComeBackAtTheNextStartAndABadChecksumIsRewritten() throws Exception {
        // A fresh temporary home directory makes the file storage start empty for this run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Harness.rms = "file";
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(1);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        g.levelScoresMode0[2] = 1500;
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(5);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForExit();

        final GameCanvas h = Harness.start();
        assertNotSame(g, h);
        assertFalse(h.vibrationEnabled);
        assertEquals(30, h.volume);
        assertEquals(1500, h.levelScoresMode0[2]);

        // Passing null reads the stored record. Passing bytes writes them back, so raising byte 0
        // leaves a checksum that no longer matches.
        byte[] record = h.syncPrefs(null);
        record[0]++;
        h.syncPrefs(record);
        h.vibrationEnabled = true;
        // The bad record is not applied, so the vibration flag set in memory survives the load.
        h.loadSettings();
        assertTrue(h.vibrationEnabled);
        record = h.syncPrefs(null);
        byte sum = 0;
        // The checksum is the byte sum of bytes 1 onward, wrapping on overflow as a byte does.
        for (int i = 1; i < record.length; i++) {
            sum += record[i];
        }
        assertEquals(sum, record[0]);
        assertEquals(1, record[2]);
    }
}
