/*
 * In options, right turns sound on and then steps the volume through 30, 60 and 100, and fire
 * turns vibration off and on. Reset scores asks first. Answering no keeps the scores; yes zeroes
 * both modes' level scores and easyTotal, and sets easyTier to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundVolumeVibrationAndResetScores() throws Exception {
        final GameCanvas g = Harness.toMainMenu();
        Harness.choose(1);
        assertFalse(g.soundEnabled);
        Harness.press(Harness.RIGHT);
        assertTrue(g.soundEnabled);
        Harness.press(Harness.DOWN);
        int[] volumes = {30, 60, 100};
        for (int v : volumes) {
            Harness.press(Harness.RIGHT);
            assertEquals(v, g.volume);
        }
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertFalse(g.vibrationEnabled);
        Harness.press(Harness.FIRE);
        assertTrue(g.vibrationEnabled);

        // Scores are set by hand so the reset has something to clear.
        g.levelScoresMode0[0] = 900;
        g.levelScoresMode1[3] = 700;
        g.easyTotal = 900;
        g.easyTier = 1;
        Harness.choose(3);
        assertEquals("Reset scores?", g.dialogTitle);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(900, g.levelScoresMode0[0]);
        // Fire asks again on row 3, which is still selected after the refusal, and left soft
        // confirms.
        Harness.press(Harness.FIRE);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals("were erased.", g.dialogLines[1]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("the options", () -> g.state == 1);
        assertEquals(0, g.levelScoresMode0[0]);
        assertEquals(0, g.levelScoresMode1[3]);
        assertEquals(0, g.easyTotal);
        assertEquals(-1, g.easyTier);
    }
}
