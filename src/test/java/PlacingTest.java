/*
 * Covers the second mode's first level after its two puzzle pages. The cursor wraps at each board
 * edge. Fire on a filled cell swaps its piece with the queue head, without moving the head or
 * scoring. The queue runs out into tile 31 before the time limit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlacingTest {
    @Test
    public void theCursorWrapsAndPuzzlePiecesSwapWithTheQueueUntilItRunsOut() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        g.milestoneCount = 1;
        Harness.choose(0);
        Harness.choose(1);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the first puzzle page", () -> g.step == 42 && g.gameState == 1);
        assertEquals("The pieces run out.", g.menuLabels[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the second puzzle page", () -> "Fire swaps a piece".equals(g.menuLabels[0]));
        Harness.toCountdown();

        assertEquals(1, g.cursorCol);
        assertEquals(3, g.cursorRow);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        // From column 1, two LEFT presses go to 0 and then wrap to 11, so there are 12 columns.
        // Four UP presses from row 3 likewise wrap to row 11.
        assertEquals(11, g.cursorCol);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.UP);
        }
        assertEquals(11, g.cursorRow);
        Harness.press(Harness.DOWN);
        assertEquals(0, g.cursorRow);

        byte first = g.pieceQueue[g.queueHead];
        int head = g.queueHead;
        Harness.place(6, 9);
        assertEquals(first, g.getTile(6, 9));
        assertEquals(head + 1, g.queueHead);
        byte second = g.pieceQueue[g.queueHead];
        // Fire on the cell just filled puts the new head on the board and returns the old piece to
        // the same queue slot.
        Harness.press(Harness.FIRE);
        assertEquals(second, g.getTile(6, 9));
        assertEquals(first, g.pieceQueue[g.queueHead]);
        assertEquals(head + 1, g.queueHead);
        assertEquals(0, g.score);

        assertEquals(0, g.previewCount);
        // Laying piece 24 at (1, 3) raises previewCount to 1 and sets flowEndRow to 4.
        Harness.layPath(24, new int[][]{{1, 3}}, 2, 0);
        assertEquals(1, g.previewCount);
        assertEquals(4, g.flowEndRow);
        // Keeps placing down column 8 until the head is 31. The next slot, (queueHead + 1) & 15,
        // wraps 15 to 0 and also holds 31, so the queue stays empty.
        for (int row = 3; g.pieceQueue[g.queueHead] != 31; row++) {
            Harness.place(8, row);
        }
        assertEquals(31, g.pieceQueue[g.queueHead + 1 & 15]);
        assertTrue(g.gameTime < g.timeLimit);
    }
}
