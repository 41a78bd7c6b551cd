/*
 * Entry point that creates the game canvas and display once, shows the canvas whenever the app
 * starts, and keeps static references so other code can reach them, open URLs and shut the app
 * down.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    public static GameCanvas screen;
    public static Display display;
    public static MainMidlet midlet;

    public MainMidlet() {
        // Stored first so the static quitApp and other classes can reach this instance.
        midlet = this;
        this.getAppProperty("MIDlet-1");
        MainMidlet.screen = new GameCanvas();
        MainMidlet.display = Display.getDisplay(this);
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        MainMidlet.display.setCurrent(MainMidlet.screen);
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public final void openUrl(String url) {
        try {
            // The printed boolean is true when the device needs the app to exit before it can
            // handle the request.
            System.out.println(platformRequest(url));
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void quitApp() {
        MainMidlet.midlet.destroyApp(true);
        MainMidlet.midlet.notifyDestroyed();
        MainMidlet.midlet = null;
    }
}
