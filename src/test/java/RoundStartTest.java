/*
 * Plays a new game from the main menu into the first classic level, through the story screen, the
 * tutorial page, the level banner and the countdown. It checks the board and round values on the
 * way. Each check waits first for canvas fields such as step, gameState or the screen id, so it
 * only asserts once that screen is up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundStartTest {
    @Test
    public void storyTutorialBoardBannerAndCountdownOfTheFirstClassicLevel() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(0);
        Harness.choose(0);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen("the story screen", 19);
        assertEquals("Chapter 1.", g.itemTexts[0][0]);
        assertNotNull(g.background);
        Harness.press(Harness.LEFT_SOFT);
        // The tutorial page is recognised only when step 42 and gameState 1 hold together.
        Harness.waitFor("the tutorial page", () -> g.step == 42 && g.gameState == 1);
        assertEquals("Move with the arrows.", g.menuLabels[0]);
        assertEquals(12, g.boardColumns);
        assertEquals(1, g.columnWraps[3]);
        assertEquals(0, g.columnWraps[4]);
        assertEquals(2, g.getTile(2, 5));
        assertEquals(9, g.getTile(5, 5));
        assertEquals(7, g.getTile(9, 5));
        assertTrue(g.hasTarget);
        assertEquals(6, g.bonusCol);
        assertEquals(6, g.pipesRequired);
        assertEquals(20000, g.timeLimit);
        // The piece at the head of the queue must not be 31.
        assertNotEquals(31, g.pieceQueue[g.queueHead]);
        assertEquals(3, g.flowEndCol);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the level banner", () -> g.gameState == 10);
        assertEquals("Level 1", g.menuLabels[0]);
        Harness.waitFor("the countdown", () -> g.gameState == 20);
        // Wait until the clock has moved off zero. The next assert then proves the countdown
        // started without using up the time limit.
        Harness.waitFor("countdown time", () -> g.gameTime > 0);
        assertTrue(g.gameTime > 0 && g.gameTime < g.timeLimit);
        // No pipe may be filled before the water starts.
        assertEquals(0, g.pipesFilled);
    }
}
