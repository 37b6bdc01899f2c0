/*
 * With only Classic open, choosing the second mode says why it is locked. Once milestoneCount is
 * 3, row 3 opens a menu with Start and Enter a code. Row 2 first shows its records dialog, then
 * starts mode 2 at level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ModeListTest {
    @Test
    public void lockedModesSayWhyModeThreeHasItsMenuAndModeTwoShowsItsRecordsFirst() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(0);
        assertEquals(4, g.itemTexts.length);
        Harness.choose(1);
        assertEquals("Clear Classic level 5.", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the mode list", 16);
        g.milestoneCount = 3;

        Harness.choose(3);
        assertEquals(21, g.currentScreen);
        assertEquals("Start", g.itemTexts[0][0]);
        assertEquals("Enter a code", g.itemTexts[1][0]);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(16, g.currentScreen);

        Harness.choose(2);
        assertEquals("Records", g.dialogTitle);
        assertEquals("ANA:", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.toRound();
        assertEquals(2, g.gameMode);
        assertEquals(1, g.levelNumber);
    }
}
