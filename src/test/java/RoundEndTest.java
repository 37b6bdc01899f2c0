/*
 * Lays five pieces of kind 25 along row 5, skipping column 5, adds one more at (3, 9), and
 * releases the water. The flow scores 1800, and each unused piece then takes off 50, giving 1750
 * after the first. The win opens level 2. There, releasing the water at once loses, and Retry
 * restarts the level at score 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundEndTest {
    @Test
    public void unusedPiecesCostFiftyAWinGoesOnAndALossAsksToRetry() throws Exception {
        final GameCanvas g = Harness.toFirstClassicCountdown();
        // Pieces put aside go down each path cell's column and are never filled, so they count as
        // unused. The one at (3, 9) adds another.
        int unused = Harness.layPath(25, new int[][]{{3, 5}, {4, 5}, {6, 5}, {7, 5}, {8, 5}}, 0, 1);
        Harness.place(3, 9);
        unused++;
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the end of the flow", () -> g.gameState == 30);
        assertEquals(1800, g.score);
        Harness.waitFor("the first removal", () -> g.score == 1750);
        Harness.waitFor("the level-complete dialog", () -> g.state == 2 && g.dialogLines != null);
        assertEquals("Level complete", g.dialogTitle);
        assertEquals(1800 - 50 * unused, g.score);
        assertEquals("Score: " + g.score, g.dialogLines[0]);
        assertEquals("Fair", g.dialogLines[2]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the level list", 17);
        assertEquals("" + g.score, g.itemTexts[0][1]);
        // The cursor moves on to level 2, which the win has just opened.
        assertEquals(1, g.cursorY);
        Harness.press(Harness.FIRE);
        Harness.toRound();
        assertEquals(2, g.levelNumber);

        Harness.waitFor("the countdown", () -> g.gameState == 20);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the retry question", () -> g.state == 2 && g.dialogLines != null);
        assertEquals("Retry?", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the level again", () -> g.step == 42 && g.gameState == 20);
        assertEquals(2, g.levelNumber);
        assertEquals(0, g.score);
    }
}
