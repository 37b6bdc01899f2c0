/*
 * With cheats on, wins Classic-code levels 1 to 4 with the 0 key and reads the code "PIPE" shown
 * after level 4. Next it quits through an empty name entry and tries a wrong code. Then "RAIN"
 * starts a run that three wins carry to level 36, whose win ends the run with a records message
 * and a name entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelCodeTest {
    @Test
    public void everyFourthLevelShowsACodeThatStartsItsLevelAndLevelThirtySixEndsTheRun() throws Exception {
        // The cfgCheats property makes the 0 key win a round at once, which cheatWin relies on.
        final GameCanvas g = Harness.toMainMenu(Harness.properties("cfgCheats: 1\n"));
        // With milestoneCount at 3, the fourth row of the mode list opens the code menu, screen
        // 21.
        g.milestoneCount = 3;
        Harness.choose(0);
        Harness.choose(3);
        Harness.choose(0);
        for (int level = 1; level < 4; level++) {
            Harness.cheatWin();
        }
        Harness.toRound();
        Harness.press(Harness.ZERO);
        Harness.waitFor("the level-complete dialog", () -> g.state == 2 && g.dialogLines != null);
        assertArrayEquals(new String[]{"Your code:", "PIPE"}, g.dialogLines);
        Harness.press(Harness.LEFT_SOFT);
        Harness.toRound();
        // Right soft opens the pause menu, whose row 5 quits the round. Confirming leads to the
        // name entry.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(5);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the name entry", 6);
        // Right soft skips the name entry and goes straight to the records.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitFor("the records", () -> g.state == 2 && "Records".equals(g.dialogTitle));
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the main menu", 0);

        Harness.choose(0);
        Harness.choose(3);
        Harness.choose(1);
        Harness.enter("XYZ");
        Harness.waitFor("the wrong-code message", () -> g.state == 2 && g.dialogLines != null);
        assertEquals("Wrong code.", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the mode 3 menu", 21);

        Harness.choose(1);
        Harness.enter("RAIN");
        // "RAIN" starts level 33, so the three wins of this loop reach level 36, as the next
        // assertion checks.
        for (int level = 33; level < 36; level++) {
            Harness.cheatWin();
        }
        assertEquals(36, g.levelNumber);
        Harness.toRound();
        Harness.press(Harness.ZERO);
        Harness.waitFor("the final message", () -> g.state == 2 && g.dialogLines != null);
        assertEquals("Records", g.dialogTitle);
        assertEquals("Well done", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the name entry", 6);
        Harness.enter("MAX");
        Harness.waitFor("the records", () -> g.state == 2 && "Records".equals(g.dialogTitle));
        // MAX goes second, between the two stored names, and the hard table's second score becomes
        // 20000.
        assertArrayEquals(new String[]{"ANA:", "MAX:", "BOB:"}, g.dialogLines);
        assertEquals(20000, g.hardRanking[1]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the main menu", 0);
    }
}
