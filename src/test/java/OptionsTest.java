/*
 * Changes every option row on a file-backed store, then starts a new process on that store. It
 * checks that the new run reads back the flags and the language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Options: rows 0-2 switch, row 3 cycles the language, leaving writes the save. */
public class OptionsTest {

    @Test
    public void optionsSwitchRowsReloadTheLanguageAndAreFoundByANewStart() throws Exception {
        File home = Phone.firstRun();
        Phone.press(Phone.FIRE);
        Phone.waitFor(6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MissionCanvas.optionFlags);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Right on row 0 gives 1, and after left on row 1 and right on row 2 the flags are 7, so
        // rows 1 and 2 add 2 and 4.
        assertEquals(7, MissionCanvas.optionFlags);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MissionCanvas.language);
        // The language moves to 1, so text 28 must now come from french.bin.
        assertEquals(StartTest.textOf("/french.bin", 28), Phone.canvas.texts[28]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(6);
        List<String> seen = Phone.restart(home);
        assertTrue(seen.toString(), seen.contains("options 7"));
        // The new process prints the language line first, so the first line must start with its
        // number.
        assertTrue(seen.get(0).startsWith("language 1 "));
    }
}
