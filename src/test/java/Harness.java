import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.microemu.app.Headless;

/**
 * Starts the real Game MIDlet in MicroEmulator's headless mode, in this JVM, and drives it with
 * key events as the phone would send them. Surefire gives each test class a JVM of its own.
 */
public class Harness {
    /**
     * The soft keys send negative codes; the others are the character codes of the keypad digits
     * 2, 8, 4, 6, 5 and 0.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48;
    /** The record store kind: "memory", or "file" to keep it across starts (under user.home). */
    public static String rms = "memory";
    /** How long a wait may take, generous for a busy machine. */
    public static final long TIMEOUT = 90000;
    /** The thread that runs the game loop of the last start. */
    public static Thread gameThread;

    public static GameCanvas start(String... extra) throws Exception {
        // Three fixed arguments, the extra ones, then the MIDlet class last. For example, two
        // extra arguments give six entries, with "Game" at index 5.
        final String[] args = new String[4 + extra.length];
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        args[2] = rms;
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "Game";
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // Cleared first, so the wait below cannot take the canvas of an earlier start for this
        // one.
        GameCanvas.instance = null;
        // A daemon thread, so the emulator never keeps the test JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        // Both checks are needed: an instance may exist before its started flag is set.
        while (GameCanvas.instance == null || !GameCanvas.instance.started) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        // The loop thread is found by a GameCanvas.run frame on its stack. If no thread shows one
        // yet, gameThread keeps the value of an earlier start.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    gameThread = e.getKey();
                }
            }
        }
        return GameCanvas.instance;
    }

    /** Waits until the game has set exiting and its loop has saved the settings and ended the MIDlet. */
    public static void waitForExit() throws Exception {
        // exiting alone is not enough: it is set before the loop has saved and ended.
        waitFor("the end of the MIDlet", () -> GameCanvas.instance.exiting && !gameThread.isAlive());
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every millisecond. On timeout it reports where the current game stands, to show
        // where it got stuck.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                GameCanvas g = GameCanvas.instance;
                throw new AssertionError("timed out waiting for " + what + " (state " + g.state + ", step " + g.step
                        + ", screen " + g.currentScreen + ", row " + g.cursorY + ")");
            }
            Thread.sleep(1);
        }
    }

    /** Waits until a screen is shown and laid out. */
    public static void waitForScreen(String what, final int screen) throws Exception {
        final GameCanvas g = GameCanvas.instance;
        waitFor(what, () -> g.state == 1 && g.currentScreen == screen && g.formVisible);
    }

    /** The game of the last key release, and its frame at that release. */
    private static GameCanvas released;
    private static long releaseFrame;

    /**
     * Presses a key until the game loop has run a whole frame with it, then releases it. The
     * next press first waits for the frames that take the release, so every press is seen apart,
     * and the game may go on to a screen that stops its loop without the release holding us up.
     */
    public static void press(int keyCode) throws Exception {
        GameCanvas g = GameCanvas.instance;
        // This waits only on the release frames of the same game. A press after a new start does
        // not wait on the old one.
        if (released == g) {
            waitForFrames(g, releaseFrame);
        }
        g.keyPressed(keyCode);
        // Passing the current frameStart means two frame changes must follow the press, so one
        // whole frame has taken it.
        waitForFrames(g, g.frameStart);
        g.keyReleased(keyCode);
        released = g;
        releaseFrame = g.frameStart;
    }

    /**
     * Waits until frameStart, given as first, has changed twice, so a frame has begun after the
     * last key event (and taken it) and has run to its end, or until the game exits.
     */
    private static void waitForFrames(final GameCanvas g, long first) throws Exception {
        // seen[0] is the last frameStart observed and seen[1] counts its changes. An array is used
        // because the lambda can only capture effectively final locals. For example, with first
        // 100, frames begun at 120 and then 140 end the wait.
        final long[] seen = {first, 0};
        waitFor("a frame", () -> {
            if (g.frameStart != seen[0]) {
                seen[0] = g.frameStart;
                seen[1]++;
            }
            // Once the game exits, frames may stop, so exiting also ends the wait.
            return seen[1] >= 2 || g.exiting;
        });
    }

    /** Writes application properties to a JAD file; returns the arguments that hand it to the MIDlet. */
    public static String[] properties(String lines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        // The first JAD line names the MIDlet: name Game, no icon, class Game. Each line passed in
        // must end in a newline.
        out.write("MIDlet-1: Game,,Game\n" + lines);
        out.close();
        return new String[]{"--propertiesjad", jad.getPath()};
    }

    /** With cheats configured: wins the round with the 0 key and confirms the level-complete dialog. */
    public static void cheatWin() throws Exception {
        final GameCanvas g = GameCanvas.instance;
        toRound();
        press(ZERO);
        // "Level complete".equals is false while dialogTitle is still null.
        waitFor("the level-complete dialog", () -> g.state == 2 && "Level complete".equals(g.dialogTitle));
        press(LEFT_SOFT);
    }

    /** Moves the list selection to a row and chooses it with fire. */
    public static void choose(int row) throws Exception {
        GameCanvas g = GameCanvas.instance;
        // Thirty presses bound the walk, so a row the cursor cannot reach fails instead of
        // looping.
        for (int i = 0; g.cursorY != row; i++) {
            assertTrue("row " + row + " can be reached", i < 30);
            press(g.cursorY < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Dismisses the story screen and the pages before a round, up to its "level N" banner. */
    public static void toRound() throws Exception {
        final GameCanvas g = GameCanvas.instance;
        long end = System.currentTimeMillis() + TIMEOUT;
        // Step 42 is the round: gameState 1 is a page before it, and 10 or more is the banner and
        // later.
        while (!(g.step == 42 && g.gameState >= 10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no round started (state " + g.state + ", screen " + g.currentScreen + ", step " + g.step
                        + ", game state " + g.gameState + ")");
            }
            // && binds tighter than ||. LEFT_SOFT dismisses a page of the round or the story
            // screen 19.
            if (g.step == 42 && g.gameState == 1 || g.state == 1 && g.currentScreen == 19) {
                press(LEFT_SOFT);
            }
            // The sleep gives the next page time to appear before the next check.
            Thread.sleep(20);
        }
    }

    /** Like toRound, then waits out the banner until the countdown runs. */
    public static void toCountdown() throws Exception {
        final GameCanvas g = GameCanvas.instance;
        toRound();
        waitFor("the countdown", () -> g.gameState == 20);
    }

    /** Moves the board cursor to a cell, one key press a step, and places the head piece there. */
    public static void place(int col, int row) throws Exception {
        GameCanvas g = GameCanvas.instance;
        for (int i = 0; g.cursorCol != col; i++) {
            // The cursor wraps, but this moves the direct way. Needing more presses than the board
            // has columns means the column is off the board.
            assertTrue("column " + col + " is on the board", i < g.boardColumns);
            press(g.cursorCol < col ? RIGHT : LEFT);
        }
        for (int i = 0; g.cursorRow != row; i++) {
            assertTrue("row " + row + " is on the board", i < g.boardRows);
            press(g.cursorRow < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Lays pieces of one kind on the given cells, in order. A head piece of another kind is put
     * aside, as a player would, on the next free cell of the line that starts at the path cell and
     * goes dx, dy a step. Returns how many pieces were put aside.
     */
    public static int layPath(int piece, int[][] cells, int dx, int dy) throws Exception {
        GameCanvas g = GameCanvas.instance;
        int aside = 0;
        for (int[] c : cells) {
            // aside counts across the whole path. For example, with dx 2 and path cell (1, 4), the
            // first piece put aside goes to (3, 4) and the second to (5, 4).
            while (g.pieceQueue[g.queueHead] != piece) {
                // At most eight pieces may be put aside over the whole path.
                assertTrue("a piece " + piece + " comes", aside < 8);
                aside++;
                place(c[0] + dx * aside, c[1] + dy * aside);
            }
            place(c[0], c[1]);
        }
        return aside;
    }

    /** Types text on the letter grid of the name and code entry, then chooses done. */
    public static void enter(String text) throws Exception {
        GameCanvas g = GameCanvas.instance;
        for (int i = 0; i <= text.length(); i++) {
            // The cell index after the last letter, gridRows * gridColumns, is the done row below
            // the letters.
            int cell = i < text.length() ? g.strings[20][0].indexOf(text.charAt(i)) : g.gridRows * g.gridColumns;
            // Only DOWN is pressed, so a row above is reached through the bottom of the grid. More
            // than gridRows + 1 presses fail.
            for (int n = 0; g.cursorY / g.gridColumns != cell / g.gridColumns; n++) {
                assertTrue("the grid row of " + cell, n <= g.gridRows);
                press(DOWN);
            }
            // On the done row, a cursor in the right half takes one LEFT before fire.
            if (i == text.length() && g.cursorY % g.gridColumns >= g.gridColumns / 2) {
                press(LEFT);
            }
            while (i < text.length() && g.cursorY != cell) {
                press(g.cursorY < cell ? RIGHT : LEFT);
            }
            press(FIRE);
        }
    }

    /** From a fresh start: the first Classic level, through its story and tutorial to the countdown. */
    public static GameCanvas toFirstClassicCountdown() throws Exception {
        final GameCanvas g = toMainMenu();
        choose(0);
        choose(0);
        press(FIRE);
        toCountdown();
        return g;
    }

    /** From a fresh start: the language screen, the sound question (no), then the main menu. */
    public static GameCanvas toMainMenu(String... extra) throws Exception {
        final GameCanvas g = start(extra);
        waitForScreen("the language screen", 15);
        press(FIRE);
        // RIGHT_SOFT answers no, so every test starts with sound off.
        waitFor("the sound question", () -> g.step == 4 && g.dialogType == 2);
        press(RIGHT_SOFT);
        waitForScreen("the main menu", 0);
        return g;
    }
}
