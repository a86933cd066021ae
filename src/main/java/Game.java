/*
 * Entry point of the MIDlet: the constructor gets the Display and builds a BattleCanvas, startApp
 * shows it only while canvas.running is set, pauseApp pauses the game, and quit clears the current
 * screen, drops the canvas and tells the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
    Display display;
    BattleCanvas canvas = null;

    public Game() {
        display = Display.getDisplay(this);
        canvas = new BattleCanvas(this, display);
    }

    public void startApp() throws MIDletStateChangeException {
        if (canvas.running) {
            canvas.showScreen();
        }
    }

    public void pauseApp() {
        canvas.pauseGame();
        notifyPaused();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        canvas = null;
    }

}
