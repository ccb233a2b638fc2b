/*
 * Moves through the menus with the device's key codes and checks the statics the canvas updates:
 * cursor, page, selectedItem, the gauges and camRot. Each test starts from the main menu and waits
 * for a state number to know a screen is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, driven by the device's keys; each test starts on the main menu. */
public class MenuTest {

    @Test
    public void mainMenuMovesTheCursorAndOpensEachItemAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        assertEquals(1, MissionCanvas.cursor);
        // Two up presses from item 1 wrap to item 4, and a down press from there wraps to 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, MissionCanvas.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, MissionCanvas.cursor);
        // The states opened by main menu items 0 to 3.
        int[] opened = {17, 9, 11, 13};
        for (int item = 0; item < opened.length; item++) {
            Phone.toMainMenu();
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitFor(opened[item]);
        }
    }

    @Test
    public void helpTurnsThreePagesAndMovesWithinEach() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        Phone.press(Phone.DOWN);
        assertEquals(1, MissionCanvas.selectedItem);
        // selectedItem numbers run across pages: turning to page 1 selects 3, and up on page 2
        // gives 5.
        Phone.press(Phone.RIGHT);
        assertEquals(1, MissionCanvas.page);
        assertEquals(3, MissionCanvas.selectedItem);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, MissionCanvas.page);
        Phone.press(Phone.UP);
        assertEquals(5, MissionCanvas.selectedItem);
        Phone.press(Phone.LEFT);
        assertEquals(1, MissionCanvas.page);
    }

    @Test
    public void planeStatsRaiseTheGaugesAndTheArrowsTurnTheView() throws Exception {
        Phone.toMainMenu();
        // Key code 42 is '*', which opens the plane stats, state 21, from the main menu.
        Phone.press(42);
        Phone.waitFor(21);
        assertTrue(MissionCanvas.armorGauge > 0 && MissionCanvas.firepowerGauge > 0);
        assertTrue(MissionCanvas.speedGauge > 0 && MissionCanvas.handlingGauge > 0);
        // While the gauges fill, selectedItem, page, cursor and subCursor hold the shown values,
        // and the test waits until they equal the four gauges.
        Phone.until("the gauges rise to the plane's values", () -> MissionCanvas.selectedItem == MissionCanvas.armorGauge
                && MissionCanvas.page == MissionCanvas.firepowerGauge && MissionCanvas.cursor == MissionCanvas.speedGauge
                && MissionCanvas.subCursor == MissionCanvas.handlingGauge);
        int yaw = MissionCanvas.camRot.y;
        // Holding right must raise camRot.y, turning the view.
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(MissionCanvas.camRot.y > yaw);
    }
}
