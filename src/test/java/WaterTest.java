import static org.junit.Assert.*;

import org.junit.Test;

public class WaterTest {
    @Test
    public void waterStartsAfterTheCountdownScoresEachPipeAndStopsAtTheTarget() throws Exception {
        final GameCanvas g = Harness.toFirstClassicCountdown();
        // Row 5 is laid from column 3 to 8, with column 5 skipped because its cell already holds a
        // tile.
        Harness.layPath(25, new int[][]{{3, 5}, {4, 5}, {6, 5}, {7, 5}, {8, 5}}, 0, 1);
        assertEquals(6, g.previewCount);
        Harness.place(3, 9);
        // A piece placed during the countdown starts no water, so nothing is filled yet.
        assertTrue(g.gameTime < g.timeLimit);
        assertEquals(0, g.pipesFilled);

        Harness.waitFor("the first pipe", () -> g.pipesFilled == 1);
        assertEquals(50, g.score);
        // The water head's reverse shift keeps all 15 colours in both palettes, and evicts water
        // frames from every buffer, the first too (a high use count keeps the game off it).
        g.bufferKeys[g.bufferKeys.length / 2] = Integer.MAX_VALUE;
        g.bufferKeys[0] = g.waterSprite << 24;
        g.shiftFlow(7, true);
        for (int i = 1; i < 16; i++) {
            assertNotEquals("colour " + i, 0, g.flowPalette1[i]);
            assertNotEquals("colour " + i, 0, g.flowPalette0[i]);
        }
        assertEquals(-1, g.bufferKeys[0]);
        // Placing on the filled cell 3,9 again replaces it: 20 points come off, 50 down to 30, and
        // an explosion starts.
        Harness.place(3, 9);
        assertEquals(30, g.score);
        assertNotEquals(-1, g.explosionTime);

        Harness.press(Harness.LEFT_SOFT);
        assertEquals(100, g.flowInterval);
        Harness.waitFor("the end of the flow", () -> g.gameState == 30);
        assertEquals(6, g.pipesFilled);
        // The flow stops at column 9, where the target tile sits.
        assertEquals(9, g.flowCol);
        assertEquals(-1, g.leakX);
        // The 30 left after the replacement plus the points of each of the six filled pipes.
        assertEquals(30 + 50 + 550 + 1050 + 50 + 50, g.score);
    }
}
