/*
 * On the language screen the texts switch as soon as the cursor moves to the second row, before it
 * is chosen. Choosing it sets the "/ES_" prefix, and the sound question and main menu then show
 * Spanish texts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theSecondLanguageShowsItsOwnTexts() throws Exception {
        final GameCanvas g = Harness.start();
        Harness.waitForScreen("the language screen", 15);
        assertEquals("Select", g.strings[16][2]);
        Harness.press(Harness.DOWN);
        assertEquals("Elegir", g.strings[16][2]);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the sound question", () -> g.step == 4 && g.dialogType == 2);
        assertEquals("/ES_", g.resourcePrefix);
        assertEquals("¿Activar el sonido?", g.dialogTitle);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen("the main menu", 0);
        assertEquals("Jugar", g.itemTexts[0][0]);
    }
}
