/*
 * Drives whole missions through the emulated phone and checks flight rules by reading and writing
 * MissionCanvas's static state while its loop runs. Enemy data is a flat int array with 28 slots
 * per enemy, so slot k of enemy n sits at n * 28 + k. Tests that stage a scene call Phone.freeze,
 * change positions or slots, call Phone.thaw, and then wait with Phone.until or waitFor for the
 * loop to react. Each test begins from whatever screen the previous one left, and Phone backs out
 * of it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A mission, from the difficulty choice to the result, driven by the device's keys. */
public class FlightTest {

    /**
     * Sends every enemy but n out of play and puts n, standing still, at the given distance
     * ahead of the player and offset sideways, so that only it can meet the player.
     */
    static void loneEnemyAhead(int n, int distance, int sideways) {
        // Slot 18 is 1 for enemies in play and 0 for those not yet entered, as the difficulty test
        // checks.
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        for (int i = 0; i < m.enemyCount; i++) {
            // Only enemies already present are set to 5; those still at 0 keep waiting, so one can
            // still enter after a kill, as the gun test expects.
            if (i != n && m.enemies[i * 28 + 18] != 0) {
                m.enemies[i * 28 + 18] = 5;
            }
        }
        // enemyVectors holds two vectors per enemy, and the one at n * 2 is set here to the
        // player's position plus the offsets.
        m.enemyVectors[n * 2].x = MissionCanvas.playerPosition.x + sideways;
        m.enemyVectors[n * 2].y = MissionCanvas.playerPosition.y;
        m.enemyVectors[n * 2].z = MissionCanvas.playerPosition.z + distance;
        // Zeroing slot 12 is what leaves this enemy standing still, and setting slot 18 to 1 puts
        // it back in play.
        m.enemies[n * 28 + 12] = 0;
        m.enemies[n * 28 + 18] = 1;
    }

    @Test
    public void difficultyChoiceSetsUpThatMissionAndIsRemembered() throws Exception {
        Phone.toMainMenu();
        RecordStore store = RecordStore.openRecordStore("gameDB", false);
        // Overwrites record 1 with 44 zero bytes, the size of a save, so that a match below means
        // the record now holds the canvas's SaveData.
        store.setRecord(1, new byte[44], 0, 44);
        store.closeRecordStore();
        Phone.startMission(1);
        assertArrayEquals(Phone.canvas.saveData.toByteArray(), savedRecord());
        assertEquals(1, MissionCanvas.lastDifficulty[0]);
        // Compared by reference: the flight must use the very stage loaded for difficulty 1.
        assertTrue(MissionCanvas.mission == MissionCanvas.mapDataArray[1]);
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        // timeLeft counts down in thousandths, and the bound allows for the keys and waits. With
        // settings[0] of 60, timeLeft must still be above 58000.
        assertTrue(MissionCanvas.timeLeft > (m.settings[0] - 2) * 1000);
        for (int n = 0; n < m.enemyCount; n++) {
            // The first initialEnemies enemies start in play at a positive distance, and the rest
            // start at 0.
            assertEquals(n < m.initialEnemies ? 1 : 0, m.enemies[n * 28 + 18]);
            assertTrue(n >= m.initialEnemies || m.enemyDistances[n] > 0);
        }
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(17);
        // Back on the difficulty screen, state 17, the cursor starts on the last choice, 1, and
        // not on the first.
        assertEquals(1, MissionCanvas.cursor);
    }

    @Test
    public void throttleKeysPitchRollAndBankedTurn() throws Exception {
        Phone.startMission(0);
        // Number keys set the throttle directly: '3' gives 3 and '0' gives 0.
        Phone.press('3');
        assertEquals(3, MissionCanvas.throttle);
        Phone.press('0');
        assertEquals(0, MissionCanvas.throttle);
        Phone.press('2');
        int pitch = MissionCanvas.playerAngles.x;
        Phone.hold('5', 400);
        assertNotEquals(pitch, MissionCanvas.playerAngles.x);
        int heading = MissionCanvas.playerAngles.y;
        // Holding left must roll the plane, making angle z non-zero. The heading y is checked only
        // after another 300 ms, giving the bank time to turn the plane.
        Phone.hold(Phone.LEFT, 600);
        assertNotEquals(0, MissionCanvas.playerAngles.z);
        Thread.sleep(300);
        assertNotEquals(heading, MissionCanvas.playerAngles.y);
    }

    @Test
    public void flyingEnemiesOffToOneSideTurnTowardThePlaneInEveryMission() throws Exception {
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            // the missions as shipped, as other tests here change the loaded ones
            MissionCanvas.mapDataArray[difficulty] = MissionCanvas.loadMission(Files.readAllBytes(
                    Paths.get(FlightTest.class.getResource("/PMM" + difficulty + ".BIN").toURI())));
            Phone.startMission(difficulty);
            MissionCanvas.MissionStage m = MissionCanvas.mission;
            List<Integer> waiting = new ArrayList<Integer>();
            for (int n = 0; n < m.initialEnemies; n++) {
                // Keeps enemies whose slot 6 is 1 and whose slot 0 differs from the player's x,
                // the ones off to one side.
                if (m.enemies[n * 28 + 6] == 1 && m.enemies[n * 28 + 0] != MissionCanvas.playerPosition.x) {
                    waiting.add(n);
                }
            }
            assertTrue(waiting.size() > 0);
            Phone.until("enemies of mission " + difficulty + " turn", () -> {
                // Walks the list backwards so that remove(i) does not shift entries that are still
                // to be checked.
                for (int i = waiting.size() - 1; i >= 0; i--) {
                    int n = waiting.get(i);
                    int heading = m.enemies[n * 28 + 22];
                    // Angles run 0 to 4095, so slot 4 plus 2048, masked with 0xfff, is the
                    // opposite direction; for example, 3000 gives 952. An enemy counts as turned
                    // once slot 22 matches neither slot 4 nor its opposite.
                    if (heading != m.enemies[n * 28 + 4] && heading != (m.enemies[n * 28 + 4] + 2048 & 0xfff)) {
                        waiting.remove(i);
                    }
                }
                return waiting.isEmpty();
            });
        }
    }

    @Test
    public void gunsFireWhileHeldAndHitsKillScoreAndBringInTheNextEnemy() throws Exception {
        Phone.startMission(0);
        // '*' switches the weapon mode from its starting 1, the missile, to 0, the guns.
        Phone.press('*');
        assertEquals(0, MissionCanvas.weaponMode);
        Phone.freeze();
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        loneEnemyAhead(0, 4000, 0);
        m.enemies[19] = 1;
        // Enemy index initialEnemies is the first one not yet in play, and after the kill it must
        // be the one that enters.
        int waiting = m.initialEnemies;
        Phone.thaw();
        Phone.hold(Phone.FIRE, 600);
        // Slot 18 reaching 4 or more is taken as the kill, and the score must then equal that
        // enemy's slot 5.
        Phone.until("a kill", () -> m.enemies[18] >= 4);
        assertEquals(m.enemies[5], MissionCanvas.score);
        assertEquals(1, m.enemies[waiting * 28 + 18]);
    }

    @Test
    public void missileFiresOnPressAndHomesOnTheLockedEnemy() throws Exception {
        Phone.startMission(0);
        assertEquals(1, MissionCanvas.weaponMode);
        Phone.freeze();
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        // The enemy sits 9000 ahead and 1500 to the side, and the test fires only once
        // lockedTarget is 0, enemy 0's index.
        loneEnemyAhead(0, 9000, 1500);
        m.enemies[19] = 1;
        Phone.thaw();
        Phone.until("a lock", () -> MissionCanvas.lockedTarget == 0);
        Phone.press(Phone.FIRE);
        // A single press must be enough: the missile reaches the enemy and raises the score to its
        // slot 5 value.
        Phone.until("the missile kills", () -> MissionCanvas.score == m.enemies[5]);
    }

    @Test
    public void enemyShotsCostHitPoints() throws Exception {
        Phone.startMission(0);
        Phone.freeze();
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        int gun = -1;
        for (int n = 0; n < m.enemyCount; n++) {
            // Looks for an enemy with slot 6 equal to 2 and slot 7 above 2, taking the last one
            // found. Mission 0 must have one, or gun stays -1.
            if (m.enemies[n * 28 + 6] == 2 && m.enemies[n * 28 + 7] > 2) {
                gun = n;
            }
        }
        loneEnemyAhead(gun, 8000, 0);
        Phone.thaw();
        // Hit points start at the plane's armor, so any drop below it counts as a hit.
        Phone.until("a hit", () -> MissionCanvas.hitPoints < MissionCanvas.plane.armor);
    }

    @Test
    public void theGroundEndsTheFlight() throws Exception {
        Phone.startMission(0);
        Phone.freeze();
        // Puts the plane low at y 200 with pitch 512, an eighth of the 4096-step circle, which the
        // test expects to take it into the ground.
        MissionCanvas.playerPosition.y = 200;
        MissionCanvas.playerAngles.x = 512;
        Phone.thaw();
        Phone.waitFor(24);
        // Each ending gets its own flightStatus in these tests: 0 for the ground, 1 for an
        // obstacle and 3 for the time limit, all reaching state 24.
        assertEquals(0, MissionCanvas.flightStatus);
        assertEquals(MissionCanvas.score, 0);
    }

    @Test
    public void anObstacleEndsTheFlight() throws Exception {
        Phone.startMission(0);
        Phone.freeze();
        MissionCanvas.MissionStage m = MissionCanvas.mission;
        // Obstacle 0 takes the first three entries as x, y and z, and placing it 1500 ahead of the
        // player puts it in the plane's path.
        m.obstacles[0] = MissionCanvas.playerPosition.x;
        m.obstacles[1] = MissionCanvas.playerPosition.y;
        m.obstacles[2] = MissionCanvas.playerPosition.z + 1500;
        Phone.thaw();
        Phone.waitFor(24);
        assertEquals(1, MissionCanvas.flightStatus);
    }

    @Test
    public void theTimeLimitEndsTheFlightWithTheVerdictAndScore() throws Exception {
        Phone.startMission(0);
        MissionCanvas.score = 30;
        // With only 100 left on the clock, the time limit ends the flight almost at once.
        MissionCanvas.timeLeft = 100;
        Phone.waitFor(24);
        assertEquals(3, MissionCanvas.flightStatus);
        // The result message is text 63, a backslash and a space, the score, a space and text 82;
        // the literal "\\ " is one backslash.
        assertEquals(Phone.canvas.texts[63] + "\\ 30 " + Phone.canvas.texts[82], MissionCanvas.message);
        Phone.waitFor(17);
        // bestScores[0][d] holds the best score for difficulty d, as the clear test also shows
        // with [0][2].
        assertEquals(30, MissionCanvas.bestScores[0][0]);
    }

    @Test
    public void hudShowsScoreTimeWeaponAndDamage() throws Exception {
        Phone.startMission(0);
        MissionCanvas.hitPoints = MissionCanvas.plane.armor / 2;
        List<String> seen = Screen.capture(Phone.canvas);
        // The score is padded to three characters, so 0 appears as two spaces and then 0.
        assertTrue(seen.toString(), seen.contains("  0" + Phone.canvas.texts[82]));
        assertTrue(seen.contains(Phone.canvas.texts[102]));
        assertTrue(seen.contains(Phone.canvas.texts[22] + " 50%"));
        boolean clock = false;
        for (String s : seen) {
            // The clock is drawn as two-digit minutes and seconds, so any such string passes.
            clock |= s.matches("0[0-9]:[0-5][0-9]");
        }
        assertTrue(clock);
    }

    @Test
    public void aFirstClearIsSavedAndShowsTheClearScreenAndABetterScoreIsTheBest() throws Exception {
        Phone.startMission(2);
        MissionCanvas.score = 75;
        MissionCanvas.timeLeft = 100;
        // A score of 75 on mission 2 must reach the clear screen, state 19, and set
        // clearedFlags[0] to 4.
        Phone.waitFor(19);
        assertEquals(4, MissionCanvas.clearedFlags[0]);
        // Reads the record in SaveData's order: after cleared[0] come cleared[1] and the first
        // row, so the fifth int is bestScores[0][2].
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(savedRecord()));
        assertEquals(4, save.readInt());
        save.readInt();
        save.readInt();
        save.readInt();
        assertEquals(75, save.readInt());
        // A second, higher run needs only to reach state 17; the best becomes 80 and the cleared
        // flag stays at 4.
        Phone.startMission(2);
        MissionCanvas.score = 80;
        MissionCanvas.timeLeft = 100;
        Phone.waitFor(17);
        assertEquals(80, MissionCanvas.bestScores[0][2]);
        assertEquals(4, MissionCanvas.clearedFlags[0]);
    }

    /**
     * Reads record 1 from the store itself, so the tests see what was written and not the canvas's
     * copy.
     */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gameDB", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void abortAndBackGoWhereCommandActionSendsThemAndHidingStopsTheLoop() throws Exception {
        Phone.startMission(0);
        // The right soft key in flight must set flightAborted and lead to state 17, and the second
        // press must lead back to state 23.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(17);
        assertTrue(MissionCanvas.flightAborted);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(23);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen calls hideNotify, and timeLeft must stay put for 500 ms. Showing
        // the canvas again must restart the countdown.
        display.setCurrent(new Form("other"));
        Thread.sleep(400);
        int time = MissionCanvas.timeLeft;
        Thread.sleep(500);
        assertEquals(time, MissionCanvas.timeLeft);
        display.setCurrent(Phone.canvas);
        Phone.until("the loop goes on", () -> MissionCanvas.timeLeft < time);
        // Back from flight must reach state 6, the main menu that Phone waits for.
        Phone.press(Phone.BACK);
        Phone.waitFor(6);
    }

    @Test
    public void soundPlaysAndHitsVibrateUnlessTheirOptionIsOff() throws Exception {
        final List<String> calls = new ArrayList<String>();
        Phone.toMainMenu();
        final Device device = DeviceFactory.getDevice();
        // Wraps the emulator's Device in a proxy that records each vibrate call and passes every
        // call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            calls.add("vibrate");
                        }
                        return method.invoke(device, args);
                    }
                }));
        for (int i = 0; i < 4; i++) {
            final int sound = i;
            // Replaces the four players with proxies that record start and report PREFETCHED for
            // getState, so no real audio plays; other calls return null.
            MissionCanvas.players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[] {Player.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("start")) {
                                calls.add("sound " + sound);
                            }
                            return method.getName().equals("getState") ? Integer.valueOf(Player.PREFETCHED) : null;
                        }
                    });
        }
        try {
            // With options 0 the flight must play sound 0 and vibrate, and with bits 1 and 4 set
            // it must do neither.
            for (int options : new int[] {0, 1 | 4}) {
                MissionCanvas.optionFlags = options;
                Phone.startMission(0);
                Phone.press('*');
                // Clears calls after setup, so only what follows counts: the left soft key held
                // and the crash into the ground.
                calls.clear();
                Phone.hold(Phone.SOFT_LEFT, 300);
                Phone.freeze();
                MissionCanvas.playerPosition.y = 200;
                MissionCanvas.playerAngles.x = 512;
                Phone.thaw();
                Phone.waitFor(24);
                assertEquals(options == 0, calls.contains("sound 0"));
                assertEquals(options == 0, calls.contains("vibrate"));
            }
        } finally {
            DeviceFactory.setDevice(device);
            MissionCanvas.optionFlags = 0;
        }
    }
}
