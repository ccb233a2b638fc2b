import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the one MissionCanvas, which runs the whole game.
 */
public class AeroMission3D extends MIDlet {
    private MissionCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MissionCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet; MissionCanvas calls it when the player exits. */
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
