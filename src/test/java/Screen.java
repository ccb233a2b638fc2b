import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that keeps the strings drawn on it and draws nothing. */
class Screen extends Graphics {
    private final List<String> strings = new ArrayList<String>();

    public synchronized void drawString(String text, int x, int y, int anchor) {
        strings.add(text);
    }

    public void setColor(int rgb) {
    }

    public void setFont(Font font) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    }

    public void drawImage(Image image, int x, int y, int anchor) {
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
