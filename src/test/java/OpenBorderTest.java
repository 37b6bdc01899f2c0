/*
 * In the third mode's first level, row 3 wraps, so pipes at columns 2, 0, 11 and 9 join across the
 * board's edge. Water spends at least four flow intervals in column 1, less 40 ms of slack. It
 * ends in column 8 with no leak, six pipes filled and a score of 2500.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OpenBorderTest {
    @Test
    public void waterCrossesAnOpenBorderAndTakesFourStepsInASlowPipe() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        g.milestoneCount = 3;
        Harness.choose(0);
        Harness.choose(3);
        Harness.choose(0);
        Harness.toRound();
        assertEquals(3, g.gameMode);
        assertEquals(1, g.rowWraps[3]);
        Harness.waitFor("the countdown", () -> g.gameState == 20);
        Harness.layPath(25, new int[][]{{2, 3}, {0, 3}, {11, 3}, {9, 3}}, 0, 1);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the slow pipe", () -> g.flowCol == 1);
        long entered = g.gameTime;
        Harness.waitFor("the bonus cell", () -> g.flowCol == 0);
        assertTrue(g.gameTime - entered >= 4 * g.flowInterval - 40);
        Harness.waitFor("the end of the flow", () -> g.gameState == 30);
        assertEquals(8, g.flowCol);
        assertEquals(-1, g.leakX);
        assertEquals(6, g.pipesFilled);
        assertEquals(50 + 550 + 1050 + 50 + 750 + 50, g.score);
    }
}
