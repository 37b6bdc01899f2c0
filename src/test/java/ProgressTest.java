/*
 * Uses a file record store under a temporary home. Classic levels 11 to 15 get 5000 each, 25000,
 * and a cheat win on level 1 adds 5000, so easyTotal reaches 30000 and the first award is granted.
 * After an exit, a fresh start reads back the level score, bestEasy, the total and the award.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void aClearedLevelKeepsItsScoreOpensTheNextAndReachesAnAwardThatSurvivesARestart() throws Exception {
        // Both settings must be set before the first start, since start passes rms and the file
        // store lives under user.home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Harness.rms = "file";
        String[] cheats = Harness.properties("cfgCheats: 1\n");
        final GameCanvas g = Harness.toMainMenu(cheats);
        for (int i = 10; i < 15; i++) {
            g.levelScoresMode0[i] = 5000;
        }
        Harness.choose(0);
        Harness.choose(0);
        Harness.press(Harness.FIRE);
        Harness.cheatWin();
        Harness.waitForScreen("the award screen", 4);
        assertEquals("New award", g.formTitle);
        assertEquals("Bronze tap", g.itemTexts[0][0]);
        assertEquals(1, g.achievementFlags[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the level list", 17);
        assertEquals("5000", g.itemTexts[0][1]);
        assertEquals(1, g.cursorY);
        assertEquals(30000, g.easyTotal);
        assertEquals(0, g.easyTier);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(5);
        Harness.press(Harness.LEFT_SOFT);
        // waitForExit waits until the loop has saved and ended, so the second start sees the
        // stored data.
        Harness.waitForExit();

        final GameCanvas h = Harness.toMainMenu(cheats);
        assertEquals(5000, h.levelScoresMode0[0]);
        assertEquals(1, h.bestEasy);
        assertEquals(30000, h.easyTotal);
        assertEquals(1, h.achievementFlags[0]);
        Harness.choose(2);
        Harness.choose(3);
        Harness.choose(0);
        Harness.waitForScreen("the text of achievement 1", 4);
        assertEquals("Bronze tap: 30000", h.itemTexts[0][0]);
    }
}
