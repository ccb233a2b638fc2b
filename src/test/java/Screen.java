import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

/** Test helper: a Graphics that keeps the strings drawn on it. */
class Screen extends Graphics {
    private final List<String> strings = new ArrayList<String>();

    public synchronized void drawString(String text, int x, int y, int anchor) {
        strings.add(text);
    }

    /** The strings that the game draws into its back buffer over the next few frames. */
    static List<String> capture(MissionCanvas canvas) throws InterruptedException {
        Screen screen = new Screen();
        Graphics shown = canvas.backGraphics;
        canvas.backGraphics = screen;
        Thread.sleep(400);
        canvas.backGraphics = shown;
        synchronized (screen) {
            return new ArrayList<String>(screen.strings);
        }
    }
}
