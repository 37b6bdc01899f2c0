/*
 * Lays a piece on cell (1, 4) in the second mode's first level, which lights a fuse. Left alone,
 * the fuse turns the cell into tile 31 after at least 5000 ms of game time. On the retry, water
 * flows through (1, 3) and (1, 4) first, which puts the fuse out, keeps piece 24 and fills three
 * pipes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BombTest {
    @Test
    public void aPieceOnTheBombCellExplodesAfterFiveSecondsUnlessTheWaterComesFirst() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        g.milestoneCount = 1;
        Harness.choose(0);
        Harness.choose(1);
        Harness.press(Harness.FIRE);
        Harness.toCountdown();
        Harness.layPath(24, new int[][]{{1, 4}}, 2, 0);
        final long lit = g.fuseStart;
        assertNotEquals(-1, lit);
        Harness.waitFor("the explosion", () -> g.fuseCol == -1);
        assertTrue(g.gameTime - lit >= 5000);
        assertEquals(31, g.getTile(1, 4));

        Harness.waitFor("the retry question", () -> g.state == 2 && g.dialogLines != null);
        Harness.press(Harness.LEFT_SOFT);
        Harness.toCountdown();
        Harness.layPath(24, new int[][]{{1, 3}, {1, 4}}, 2, 0);
        assertNotEquals(-1, g.fuseStart);
        // Left soft during the countdown releases the water at once, so it reaches the cell before
        // the fuse runs out.
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the end of the flow", () -> g.gameState == 30);
        assertEquals(-1, g.fuseStart);
        assertEquals(24, g.getTile(1, 4));
        assertEquals(3, g.pipesFilled);
    }
}
