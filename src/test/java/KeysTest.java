/*
 * Checks input handling and the save layout through the canvas's own methods. The tests call
 * keyPressed and keyReleased directly, sleep so the loop sees each change, and read the statics it
 * updates. For the save, they load SaveData's bytes through loadSettings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key mask that keyPressed keeps, key repeat in the loop, and the save's byte layout. */
public class KeysTest {

    @Test
    public void pressesSetBitsReleasesClearThemAndShowingTheCanvasDropsThem() throws Exception {
        MissionCanvas canvas = Phone.toMainMenu();
        canvas.keyPressed('5');
        canvas.keyPressed('9');
        Thread.sleep(300);
        // '5' sets bit 2048 and '9' sets bit 32768, and both stay set while held.
        assertEquals(2048 | 32768, MissionCanvas.keysHeld);
        canvas.keyReleased('5');
        Thread.sleep(300);
        assertEquals(32768, MissionCanvas.keysHeld);
        // showNotify clears the whole mask, so keys held before the canvas was shown count as
        // released.
        canvas.showNotify();
        Thread.sleep(300);
        assertEquals(0, MissionCanvas.keysHeld);
    }

    /** Counts the moves of the menu cursor while a key is held for the given time. */
    static int movesWhileHeld(int keyCode, long millis) throws Exception {
        int moves = 0;
        int last = MissionCanvas.cursor;
        Phone.canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + millis;
        // Polls the cursor every 5 ms and counts each change; two moves between polls would count
        // as one.
        while (System.currentTimeMillis() < end) {
            if (MissionCanvas.cursor != last) {
                moves++;
                last = MissionCanvas.cursor;
            }
            Thread.sleep(5);
        }
        Phone.canvas.keyReleased(keyCode);
        Thread.sleep(300);
        return moves;
    }

    @Test
    public void aHeldKeyRepeatsOnlyAfterASecond() throws Exception {
        Phone.toMainMenu();
        // 800 ms gives the first move only, while 1800 ms must give at least three as repeats
        // begin.
        assertEquals(1, movesWhileHeld(Phone.DOWN, 800));
        assertTrue(movesWhileHeld(Phone.DOWN, 1800) >= 3);
    }

    @Test
    public void theSaveGivesBackWhatLoadSettingsReads() throws Exception {
        MissionCanvas canvas = Phone.toMainMenu();
        SaveData save = new SaveData();
        save.setCleared(new int[] {5, 6});
        save.setHighScores(new int[][] {{1, 2, 3}, {4, 5, 6}});
        save.setPlane(1);
        save.setOptions(6);
        save.setLanguage(3);
        canvas.loadSettings(save.toByteArray());
        try {
            assertEquals(6, MissionCanvas.clearedFlags[1]);
            assertEquals(4, MissionCanvas.bestScores[1][0]);
            assertEquals(1, MissionCanvas.planeIndex);
            assertEquals(6, MissionCanvas.optionFlags);
            assertEquals(3, MissionCanvas.language);
            save.setCleared(new int[] {7, 8});
            // Loads only the first eight bytes, the two cleared flags. loadSettings takes them and
            // keeps the earlier language, 3.
            byte[] start = new byte[8];
            System.arraycopy(save.toByteArray(), 0, start, 0, 8);
            canvas.loadSettings(start);
            assertEquals(8, MissionCanvas.clearedFlags[1]);
            assertEquals(3, MissionCanvas.language);
        } finally {
            // Loads a save of zeros so that later tests start from default settings.
            canvas.loadSettings(new SaveData().toByteArray());
        }
    }
}
