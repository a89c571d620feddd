import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the phone starts: it shows the game's canvas. */
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        // Each start builds a new canvas, which reloads every resource and starts another
        // animation thread.
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
