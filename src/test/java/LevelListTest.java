/*
 * Level 1 gets a best score of 1200 and bestEasy is set to 1. The Classic list then shows 20
 * levels with their scores and starts on level 2. DOWN cannot pass level 2, and fire starts it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelListTest {
    @Test
    public void levelsShowTheirBestScoresAndOnlyUnlockedOnesCanBeChosen() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        g.levelScoresMode0[0] = 1200;
        g.bestEasy = 1;
        Harness.choose(0);
        Harness.choose(0);
        assertEquals(17, g.currentScreen);
        assertEquals(20, g.itemTexts.length);
        assertArrayEquals(new String[]{"Level1", "1200"}, g.itemTexts[0]);
        assertArrayEquals(new String[]{"Level2", "0"}, g.itemTexts[1]);
        assertEquals(1, g.cursorY);
        Harness.press(Harness.DOWN);
        assertEquals(1, g.cursorY);
        Harness.press(Harness.FIRE);
        Harness.toRound();
        assertEquals(2, g.levelNumber);
    }
}
