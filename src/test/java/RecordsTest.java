import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * In the second mode, the records dialog is dismissed and two cheat wins total 15000. A third win
 * with levelNumber set to 99 wraps to level 1. The next loss asks for a name, and "KENT" is kept
 * as "KET" in third place with 15000. In the third mode, a loss shows the records with a retry
 * question.
 */
public class RecordsTest {
    @Test
    public void aTopThreeScoreAsksForANameAndTheTableKeepsIt() throws Exception {
        final GameCanvas g = Harness.toMainMenu(Harness.properties("cfgCheats: 1\n"));
        g.milestoneCount = 3;
        Harness.choose(0);
        Harness.choose(2);
        Harness.press(Harness.LEFT_SOFT);
        Harness.cheatWin();
        Harness.cheatWin();
        assertEquals(3, g.levelNumber);
        assertEquals(5000 + 10000, g.totalScore);
        // Setting the level past the last one shows that the next win goes back to level 1.
        g.levelNumber = 99;
        Harness.cheatWin();
        assertEquals(1, g.levelNumber);

        Harness.toCountdown();
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the name entry", 6);
        Harness.enter("KENT");
        Harness.waitFor("the records", () -> g.state == 2 && "Records".equals(g.dialogTitle));
        assertEquals("KET:", g.dialogLines[2]);
        assertEquals(15000, g.easyRanking[2]);
        assertEquals(3, g.dialogLines.length);
        // syncPrefs(null) returns the bytes that hold the settings, and the name must appear in
        // them.
        assertTrue(new String(g.syncPrefs(null), "UTF-8").contains("KET"));
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the mode list", 16);

        Harness.choose(3);
        Harness.choose(0);
        Harness.toCountdown();
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the records", () -> g.state == 2 && "Records".equals(g.dialogTitle));
        // No name entry here: with no top-three score, the records end with Retry?, and left soft
        // restarts level 1.
        assertEquals("Retry?", g.dialogLines[3]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.toRound();
        assertEquals(3, g.gameMode);
        assertEquals(1, g.levelNumber);
    }
}
