/*
 * Starts the game in a fresh home directory, moves down one entry and confirms on the first-run
 * screen, then checks the chosen language, a loaded text and what a restart reports. textOf pulls
 * the expected strings straight from the language resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The start: the phone starts the MIDlet, loading ends, a first run asks for the language. */
public class StartTest {

    @Test
    public void firstRunChoosesLanguageAndSecondStartGoesStraightToTitle() throws Exception {
        // Pointing user.home at a new temporary directory gives every run an empty home.
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.waitFor(29);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3);
        assertEquals(1, MissionCanvas.language);
        assertEquals(textOf("/french.bin", 28), Phone.canvas.texts[28]);
        assertTrue(Phone.restart(home).contains("language 1 " + textOf("/french.bin", 80)));
    }

    static String textOf(String file, int index) throws Exception {
        DataInputStream in = new DataInputStream(StartTest.class.getResourceAsStream(file));
        String text = null;
        // Strings are stored back to back as readUTF entries, so entry index needs index+1 reads;
        // index 28 reads 29 strings and returns the last.
        for (int i = 0; i <= index; i++) {
            text = in.readUTF();
        }
        return text;
    }
}
