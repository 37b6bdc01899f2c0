/*
 * Goes from the main menu to help and its third topic, then back twice. Each back press returns to
 * the screen before, with the cursor still on row 2, the row chosen there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HistoryTest {
    @Test
    public void backReturnsToTheScreenBeforeOnTheRowThatWasSelected() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(2);
        Harness.choose(2);
        Harness.waitForScreen("the controls topic", 4);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, g.currentScreen);
        assertEquals(2, g.cursorY);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, g.currentScreen);
        assertEquals(2, g.cursorY);
    }
}
