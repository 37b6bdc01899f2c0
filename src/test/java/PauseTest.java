/*
 * Starts from the first Classic countdown. Hiding and showing the canvas brings up the pause text,
 * state 3, and left soft returns to the round at step 42. In the pause menu, row 0 continues, row
 * 1 toggles sound with right, and row 3 opens help and comes back to it. Row 4 restarts the level
 * and row 5 quits to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuAndTheHiddenGameBothComeBackToTheRound() throws Exception {
        final GameCanvas g = Harness.toFirstClassicCountdown();

        g.hideNotify();
        g.showNotify();
        Harness.waitFor("the pause text", () -> g.state == 3);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(0, g.state);
        assertEquals(42, g.step);

        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen("the pause menu", 3);
        assertEquals("Continue", g.itemTexts[0][0]);
        assertEquals("Quit round", g.itemTexts[5][0]);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the round", () -> g.state == 0);

        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen("the pause menu", 3);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        assertTrue(g.soundEnabled);
        Harness.choose(3);
        assertEquals(1, g.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(3, g.currentScreen);

        // Places a piece before restarting, to show what the restart does to the board.
        Harness.place(3, 5);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(4);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the level again", () -> g.step == 42 && g.state == 0);
        // After the restart, the cell placed on holds tile 31.
        assertEquals(31, g.getTile(3, 5));

        Harness.toCountdown();
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(5);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the main menu", 0);
    }
}
