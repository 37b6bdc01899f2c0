/*
 * Walks the help menu and a scrolling topic form. In the achievements list, a locked entry shows
 * its condition in a dialog and an unlocked one opens its text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test(timeout = 4 * Harness.TIMEOUT)
    public void topicsScrollAndAchievementsOpenOnlyWhenUnlocked() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(2);
        assertEquals(3, g.itemTexts.length - 1);
        Harness.choose(1);
        Harness.waitForScreen("the scoring topic", 4);
        assertEquals("Scoring", g.formTitle);
        // A width under one letter still gives a letter a line.
        assertArrayEquals(new String[]{"a", "b"}, g.wrapText("ab", 1));
        assertTrue(g.scrollable);
        // last is the highest first row the form can show. With 10 rows and 6 visible, firstRow
        // stops at 4 even after two extra DOWN presses, and one UP brings it to 3.
        int last = g.itemTexts.length - g.visibleItems;
        for (int i = 0; i < last + 2; i++) {
            Harness.press(Harness.DOWN);
        }
        assertEquals(last, g.firstRow);
        Harness.press(Harness.UP);
        assertEquals(last - 1, g.firstRow);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, g.currentScreen);

        Harness.choose(3);
        assertEquals(18, g.currentScreen);
        Harness.choose(0);
        assertEquals("Score 30000 in Classic.", g.dialogLines[0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the achievements", 18);
        // Setting the flag by hand unlocks the second award, so choosing it opens its text instead
        // of the condition dialog.
        g.achievementFlags[1] = 1;
        Harness.choose(1);
        Harness.waitForScreen("the text of achievement 2", 4);
        assertEquals("Award 2", g.formTitle);
        assertEquals("Silver tap: 40000", g.itemTexts[0][0]);
    }
}
