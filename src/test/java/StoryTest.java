/*
 * Turns cheats on through properties and wins levels outright. It checks the chapter notice after
 * the first win, then the story screen of chapter 2. With milestone and tier values set
 * beforehand, it checks that winning the last listed level leads to the ending.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    @Test
    public void chapterNoticeStoryScreenAndTheEndingByAward() throws Exception {
        final GameCanvas g = Harness.toMainMenu(Harness.properties("cfgCheats: 1\n"));
        // Preset so that the win below completes the chapter and raises the milestone count to 1.
        g.bestEasy = 19;
        Harness.choose(0);
        Harness.choose(0);
        Harness.choose(4);
        Harness.cheatWin();
        Harness.waitFor("the chapter notice", () -> g.state == 2 && g.dialogLines != null);
        assertEquals("Chapter 1 done: Puzzle is open.", g.dialogLines[0] + " " + g.dialogLines[1]);
        assertEquals(1, g.milestoneCount);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the level list", 17);
        Harness.choose(5);
        Harness.waitForScreen("the story screen", 19);
        assertEquals("Chapter 2.", g.itemTexts[0][0]);
        Harness.toRound();
        // Leaving the round goes back through the pause menu to the main menu, ready for the
        // second half.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(5);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the main menu", 0);

        // Three milestones and tier 1 make the next win count as the final award, which shows
        // screen 20 instead of a notice.
        g.milestoneCount = 3;
        g.easyTier = g.lastEasyTier = 1;
        Harness.choose(0);
        Harness.choose(0);
        Harness.choose(19);
        Harness.cheatWin();
        Harness.waitForScreen("the ending", 20);
        assertEquals("A master plumber!", g.itemTexts[1][0]);
        // The ending also marks the easy run as done.
        assertTrue(g.easyDone);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForScreen("the level list", 17);
    }
}
