import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the game's Screen, shows it and starts its thread; the
 * Screen loop ends once exitRequested is set, by destroyApp, and then reports the MIDlet
 * destroyed.
 */
public class Ridge extends MIDlet {
    static boolean exitRequested = false;
    private Screen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new Screen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }
}
