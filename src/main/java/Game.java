import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp creates the canvas, makes it current and runs its game loop on a
 * thread of its own. The loop ends with notifyDestroyed.
 */
public class Game extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // The null check keeps a second startApp, after a pause, from making a second canvas and a
        // second loop thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
