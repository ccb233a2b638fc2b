import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode, as the phone would, and
 * presses the device's keys on the canvas that it shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -11;
    static MissionCanvas canvas;

    /** Starts AeroMission3D with the given record store kind ("memory" or "file"). */
    static MissionCanvas start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "AeroMission3D"});
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (shown instanceof MissionCanvas) {
                canvas = (MissionCanvas) shown;
            }
        }
        if (canvas == null) {
            throw new AssertionError("the MIDlet shows no MissionCanvas");
        }
        return canvas;
    }

    /**
     * The first time, starts on a fresh in-memory store and picks English; later, goes back from
     * the screen that an earlier test left (the back key in flight, the right soft key elsewhere).
     * Ends on the main menu with the cursor on its first item.
     */
    static MissionCanvas toMainMenu() throws Exception {
        if (canvas == null) {
            start("memory");
            waitFor(29);
            press(FIRE);
            waitFor(3);
            press(FIRE);
        } else {
            MissionCanvas.mainMenuIndex = 0;
            long end = System.currentTimeMillis() + 15000;
            while (MissionCanvas.state != 6 && System.currentTimeMillis() < end) {
                press(MissionCanvas.state == 23 ? BACK : SOFT_RIGHT);
            }
        }
        waitFor(6);
        return canvas;
    }

    /** From the main menu, picks the mission of the given difficulty and waits for the flight. */
    static void startMission(int difficulty) throws Exception {
        toMainMenu();
        press(FIRE);
        waitFor(17);
        while (MissionCanvas.cursor != difficulty) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(23);
    }

    /** Stops the game loop after its current frame, so that a test can set up a scene. */
    static void freeze() throws InterruptedException {
        canvas.hideNotify();
        Thread.sleep(300);
    }

    /** Lets the game loop go on. */
    static void thaw() {
        canvas.showNotify();
    }

    /** Starts on a fresh record store in a new home folder, picks English, waits for the title. */
    static File firstRun() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        start("file");
        waitFor(29);
        press(FIRE);
        waitFor(3);
        return home;
    }

    /** Waits up to ten seconds for the game loop to reach the given state. */
    static void waitFor(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MissionCanvas.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + MissionCanvas.state + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Waits up to ten seconds for the condition to hold. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, leaving the loop time for a few frames. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /**
     * Starts the phone again in a new process on the record store kept under home, presses the
     * given keys from the title screen, and returns what that run printed.
     */
    static List<String> restart(File home, int... keys) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-Duser.home=" + home.getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("Phone");
        for (int key : keys) {
            command.add(String.valueOf(key));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        List<String> seen = new ArrayList<String>();
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("seen ")) {
                seen.add(line.substring(5));
            }
        }
        process.waitFor();
        return seen;
    }

    /** The second start of restart(): prints the state after loading, then after the keys. */
    public static void main(String[] args) throws Exception {
        start("file");
        waitFor(3);
        System.out.println("seen language " + MissionCanvas.language + " " + canvas.texts[80]);
        for (String key : args) {
            press(Integer.parseInt(key));
        }
        System.out.println("seen options " + MissionCanvas.optionFlags);
        for (String drawn : Screen.capture(canvas)) {
            System.out.println("seen " + drawn);
        }
        System.exit(0);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }
}
