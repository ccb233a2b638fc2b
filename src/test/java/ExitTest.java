/*
 * One up press from the first item wraps the cursor to exit. The test then expects the game thread
 * to stop within five seconds and state 27.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit, the fifth item of the main menu. */
public class ExitTest {

    @Test
    public void exitFreesEverythingAndEndsTheMidlet() throws Exception {
        MissionCanvas canvas = Phone.toMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        assertEquals(27, MissionCanvas.state);
    }
}
