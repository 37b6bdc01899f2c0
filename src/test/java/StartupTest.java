/*
 * Follows a cold start through the logo, the language screen and the sound question into the main
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void logosLanguageAndSoundQuestionLeadToTheMainMenu() throws Exception {
        final GameCanvas g = Harness.start();
        assertNotNull("the first logo of ls0", g.logoImage);
        Harness.waitForScreen("the language screen", 15);
        assertEquals(2, g.choices.length);
        Harness.press(Harness.FIRE);
        // Step 4 with dialog type 2 marks the sound question, whose last line shows the current
        // volume option.
        Harness.waitFor("the sound question", () -> g.step == 4 && g.dialogType == 2);
        assertEquals("<Volume: high>", g.dialogLines[g.dialogLines.length - 1]);
        // RIGHT switches the option from high to low, and low maps to volume 30.
        Harness.press(Harness.RIGHT);
        assertEquals("<Volume: low>", g.dialogLines[g.dialogLines.length - 1]);
        assertEquals(30, g.volume);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the legal text of ls0", () -> g.step == 5 && g.legalLines != null);
        // The main menu is state 1, screen 0 and step 43 together.
        Harness.waitFor("the main menu", () -> g.state == 1 && g.currentScreen == 0 && g.step == 43);
        assertTrue(g.soundEnabled);
        assertEquals("Play", g.itemTexts[0][0]);
    }
}
