/*
 * Chooses each main menu row in turn and checks where it leads: the mode list, options, help, the
 * about form, a more-games message, and an exit question.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void everyRowOfTheMainMenuLeadsWhereItSays() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(0);
        assertEquals(16, g.currentScreen);
        assertEquals("Challenge", g.itemTexts[3][0]);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(1);
        assertEquals(2, g.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(2);
        assertEquals(1, g.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(3);
        Harness.waitForScreen("the about text", 4);
        assertEquals("About", g.formTitle);
        assertEquals("A pipe puzzle.", g.itemTexts[0][0]);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(4);
        Harness.waitFor("the more-games message", () -> g.state == 2);
        assertEquals("are on the way.", g.dialogLines[1]);
        // Right soft closes the message, and the main menu comes back on its own.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen("the main menu", 0);
        Harness.choose(5);
        assertEquals("Are you sure?", g.dialogLines[0]);
        // Right soft answers no and keeps the menu. Fire then asks again on row 5, and left soft
        // answers yes. That moves to step 36 before the game sets exiting.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, g.state);
        assertFalse(g.exiting);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(36, g.step);
        Harness.waitFor("the end of the MIDlet", () -> g.exiting);
    }
}
