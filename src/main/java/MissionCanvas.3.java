import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runs the whole game on one thread in run(). Each pass paces the frame, updates the current state
 * and repaints. Most screens come in pairs: an even state does its setup once and then moves to
 * the odd state that handles input. States: 0 loading, 1 post-load setup, 2–3 title, 4–7 main
 * menu, 16–17 difficulty choice, 20–21 plane stats, 22 mission setup, 23 flight, 24 results, 25
 * error, 27 shutdown, 28–29 first-run language choice. Angles use 4096 per full turn and unit
 * vectors have length 4096.
 */
class MissionCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * 109 strings loaded from the language file and addressed by fixed index.
     */
    String[] texts = new String[109];
    private static AeroMission3D aeroMission;
    public static boolean painting = false;
    static final String[] figureNames = { "fj39a03", "NewGround01", "F16C128_01", "F16C128_01" };
    static final String[] textureFileNames = {
        "JO01",
        "GM1M",
        "F16C_128_04",
        "F16C_128_02",
        "GM1B",
        "GTE",
        "GTM",
        "GTC",
    };
    static final String[] pmmFileNames = { "PMM0", "PMM1", "PMM2" };
    static final String[] defaultModelName = { "JO01" };
    static final String[] languageCodes = { "english", "french", "spanish", "german", "italian", "chi_hk", "chi_sm", "chi_tw" };
    /**
     * Only these five entries of languageCodes can be selected.
     */
    static final int[] languageIndices = { 0, 1, 2, 3, 4 };
    static final String[] fseFileNames = { "FSE01", "FSE02", "FSE03", "FSE04" };
    static int state;
    static int previousState;
    int xBase;
    int yBase;
    int marginX;
    int marginY;
    int titleHeight;
    int menuTop;
    static Font smallPlainFont;
    static Font mediumPlainFont;
    static Font largePlainFont;
    static Font smallBoldFont;
    static Font mediumBoldFont;
    static Font largeBoldFont;
    static int smallPlainHeight;
    static int smallBoldHeight;
    static int mediumPlainHeight;
    static int mediumBoldHeight;
    static int largePlainHeight;
    static int largeBoldHeight;
    static Random random;
    static int cursor;
    static int subCursor;
    static int selectedItem;
    static int page;
    static int speedGauge;
    static int handlingGauge;
    static int armorGauge;
    static int firepowerGauge;
    static int[] menuItemPositions;
    static int keysHeld;
    static int keysPressed;
    static int frameInterval = 30;
    // length of the last frame, 4096 = one second
    static int frameTime;
    static long lastFrameTime;
    static int keysRepeated;
    static int repeatTimer;
    static Texture[] textures = new Texture[8];
    static Figure[] figures = new Figure[4];
    static Image[] images = new Image[20];
    /**
     * Bit 2 inverts pitch and bit 4 turns vibration off. The options screen toggles bits 1, 2 and
     * 4.
     */
    static int optionFlags = 0;
    /**
     * Indexed [plane][difficulty].
     */
    static int[][] highScores = new int[2][3];
    private static int currentKeys = 0;
    static String message = null;
    static Player[] players = new Player[4];
    private static Command exitCommand;
    private static Command backCommand;
    private static Command pauseCommand;
    private static Command resumeCommand;
    static boolean quitRequested = false;
    static boolean active = false;
    /**
     * Page p shows items pageStarts[p] to pageStarts[p + 1] - 1: 0–2, 3–4, 5–9.
     */
    static int[] pageStarts = { 0, 3, 5, 10 };
    static int pageFirst;
    static int pageLast;
    static int[] lastDifficulty = new int[2];
    static Vector3D tmpVec = new Vector3D();
    static Vector3D deltaVec = new Vector3D();
    static Vector3D forwardVec = new Vector3D();
    static Vector3D upVec = new Vector3D();
    static int language = 0;
    boolean createNewSave;
    RecordStore recordStore;
    SaveData saveData;
    String storeName;
    static int planeIndex;
    static int hardMode;
    static MissionSlot plane;
    static MissionStage mission;
    static int difficulty;
    static MissionSlot[] planes = new MissionSlot[2];
    static MissionStage[] mapDataArray = new MissionStage[3];
    // per shot: type, lifetime, target, damage
    static int[] shotData;
    // per shot: position, velocity
    static Vector3D[] shotVectors;
    // per effect: type, lifetime
    static int[] effectData;
    static Vector3D[] effectPositions;
    static int mainMenuIndex = 0;
    /**
     * One bit per cleared difficulty, per plane.
     */
    static int[] clearedFlags = new int[2];
    static int score;
    /**
     * 3 flying, 2 shot down, 1 hit an obstacle, 0 hit the ground.
     */
    static int flightStatus;
    static int hitPoints;
    static boolean damaged;
    static int deathTimer;
    static int bossKills;
    static int gunShotCount;
    static int missileCount;
    static int enemyShotCount;
    static int gunCooldown;
    static int missileCooldown;
    /**
     * Index of the locked enemy, or -1 for none.
     */
    static int lockedTarget;
    static int vibration;
    static int weaponMode;
    static int remainingEnemies;
    static int timeLeft;
    static int messageTimer;
    static int exitCode;
    static int returnState;
    static int loadStep = 0;
    static boolean loadError = false;
    static boolean resetNeeded = false;
    static boolean optionFlag = false;
    static Vector3D cameraEye = new Vector3D(0, 0, 0);
    static Vector3D cameraTarget = new Vector3D(0, 0, 4096);
    static Vector3D cameraUp = new Vector3D(0, 4096, 0);
    static Vector3D cameraPosition = new Vector3D();
    static Vector3D viewAngles = new Vector3D();
    static Vector3D playerPosition = new Vector3D();
    static Vector3D lastPosition = new Vector3D();
    static Vector3D playerAngles = new Vector3D();
    static Vector3D velocity = new Vector3D();
    static int speed = 0;
    /**
     * Index into plane.speeds, 0 to 3; 0 is used for stalling.
     */
    static int throttle = 0;
    static int fallSpeed = 0;
    static AffineTrans viewTrans = new AffineTrans();
    static Vector3D turnInput = new Vector3D();
    static Vector3D forwardAxis = new Vector3D();
    static Vector3D upAxis = new Vector3D();
    static AffineTrans worldTrans = new AffineTrans();
    static AffineTrans playerTrans = new AffineTrans();
    static AffineTrans workTrans = new AffineTrans();
    static AffineTrans enemyTrans = new AffineTrans();
    static Vector3D[] quadCorners = new Vector3D[4];
    static Vector3D[] workVectors = new Vector3D[9];
    String[] menuItems;
    static int[] particleCommands = new int[108];
    static int[] commandHeader = { -33554431, -2046820351, 85987392 };
    static int[] commandFooter = { 2400, 2400, 0, 0, 0, 63, 63, 0, Integer.MIN_VALUE };
    static int[] emptyCommands = new int[0];
    static Texture[] activeTextures = new Texture[4];

    public void run() {
        // The layout is built for 176 × 220 and centred. Because >> binds looser than -, the whole
        // difference is halved: width 240 gives xBase 32.
        xBase = getWidth() - 176 >> 1;
        yBase = getHeight() - 220 >> 1;
        marginX = 4;
        marginY = 4;
        titleHeight = 32;
        menuTop = 68 + marginY;
        smallPlainFont = Font.getFont(32, 0, 8);
        mediumPlainFont = Font.getFont(32, 0, 0);
        largePlainFont = Font.getFont(32, 0, 16);
        smallBoldFont = Font.getFont(32, 1, 8);
        mediumBoldFont = Font.getFont(32, 1, 0);
        largeBoldFont = Font.getFont(32, 1, 16);
        smallPlainHeight = 17;
        mediumPlainHeight = 17;
        largePlainHeight = 21;
        smallBoldHeight = 17;
        mediumBoldHeight = 17;
        largeBoldHeight = 21;
        loadStep = 0;
        state = 0;
        repaint();
        keyState(0, 0);
        keyState(3, 0);
        while (true) {
            if (!active) {
                Thread.yield();
                continue;
            }
            if (previousState != state) {
                previousState = state;
            }
            long now = System.currentTimeMillis();
            Thread.yield();
            // The loop waits only when keyState(2, 0) does not return 1.
            if (keyState(2, 0) != 1) {
                // wait until at least 100 ms have passed since the last frame
                while (true) {
                    long elapsed = now - lastFrameTime;
                    // A negative elapsed time, from a clock set back, counts as a 100 ms frame.
                    if (elapsed < 0L) {
                        frameTime = 409;
                        break;
                    }
                    if (elapsed >= 100L) {
                        // Example: 250 ms gives 250 * 4096 / 1000 = 1024.
                        frameTime = (int) (elapsed * 4096L / 1000L);
                        break;
                    }
                    frameTime = 409;
                    Thread.yield();
                    now = System.currentTimeMillis();
                }
            } else {
                frameTime = 409;
            }
            lastFrameTime = now;
            if (state == 1) {
                frameInterval = 10;
                activeTextures[0] = textures[4];
                resetScene();
                cursor = 20;
                state = 2;
            } else if (state == 4) {
                frameInterval = 30;
                activeTextures[0] = textures[4];
                if (resetNeeded) {
                    resetScene();
                    resetNeeded = false;
                }
                // Six menu slots of x then y, stored times 4096. Every x starts at the right edge,
                // 176 + xBase.
                menuItemPositions = new int[12];
                for (int i = 0; i < 12; i += 2) {
                    menuItemPositions[i] = (176 + xBase) * 4096;
                }
                // Six rows are centred in 220. With a height of 21 the first row is at (220 - 156)
                // >> 1 = 32, and rows are 27 apart.
                int y = 220 - (largePlainHeight * 6 + 30) >> 1;
                for (int i = 1; i < 12; i += 2) {
                    menuItemPositions[i] = y * 4096;
                    y += largePlainHeight + 6;
                }
                cursor = -1;
                subCursor = 0;
                selectedItem = 0;
                menuItems[0] = texts[28];
                menuItems[1] = texts[40];
                menuItems[2] = texts[78];
                menuItems[3] = texts[38];
                menuItems[4] = texts[24];
                state = 5;
            } else if (state == 8) {
                cursor = planeIndex;
                state = 9;
            } else if (state == 10) {
                cursor = 0;
                subCursor = saveData.getLanguage();
                state = 11;
            } else if (state == 12) {
                frameInterval = 15;
                cursor = 0;
                subCursor = 0;
                selectedItem = 0;
                page = 0;
                pageFirst = 0;
                pageLast = pageStarts[1] - 1;
                state = 13;
                applyLanguage(language);
            } else if (state == 14) {
                activeTextures[0] = textures[4];
                frameInterval = 30;
                cursor = planeIndex;
                state = 15;
            } else if (state == 20) {
                planeIndex = 0;
                frameInterval = 10;
                activeTextures[0] = textures[4];
                plane = planes[planeIndex];
                page = 0;
                selectedItem = 0;
                subCursor = 0;
                cursor = 0;
                // Each gauge maps a stat range onto 0 to 4096. Armor covers 100–200, firepower
                // 0–35 (gun damage plus half the missile damage) and speed (speeds[3]) 150–250.
                // Handling (turnRates[0] + turnRates[2]) covers 200–300. Example: armor 150 gives
                // 2048, half a bar.
                armorGauge = plane.armor - 100;
                if (armorGauge < 0) {
                    armorGauge = 0;
                }
                if (armorGauge > 100) {
                    armorGauge = 100;
                }
                armorGauge = armorGauge * 4096 / 100;
                firepowerGauge = plane.gunDamage + plane.missileDamage / 2 - 0;
                if (firepowerGauge < 0) {
                    firepowerGauge = 0;
                }
                if (firepowerGauge > 35) {
                    firepowerGauge = 35;
                }
                firepowerGauge = firepowerGauge * 4096 / 35;
                speedGauge = plane.speeds[3] - 150;
                if (speedGauge < 0) {
                    speedGauge = 0;
                }
                if (speedGauge > 100) {
                    speedGauge = 100;
                }
                speedGauge = speedGauge * 4096 / 100;
                handlingGauge = plane.turnRates[0] + plane.turnRates[2] - 200;
                if (handlingGauge < 0) {
                    handlingGauge = 0;
                }
                if (handlingGauge > 100) {
                    handlingGauge = 100;
                }
                handlingGauge = handlingGauge * 4096 / 100;
                resetScene();
                state = 21;
            } else if (state == 16) {
                activeTextures[0] = textures[4];
                if (resetNeeded) {
                    resetScene();
                    resetNeeded = false;
                }
                frameInterval = 30;
                planeIndex = 0;
                hardMode = 1;
                plane = planes[planeIndex];
                cursor = lastDifficulty[planeIndex];
                state = 17;
            } else if (state == 28) {
                cursor = 0;
                state = 29;
            } else if (state == 22) {
                frameInterval = 10;
                if (hardMode == 0) {
                    mission = mapDataArray[0 + difficulty];
                } else {
                    mission = mapDataArray[0 + difficulty];
                }
                activeTextures[0] = textures[4];
                saveData.setPlane(planeIndex);
                // Saving is best effort: any RecordStore error is ignored, and the store is closed
                // in every case.
                try {
                    recordStore = RecordStore.openRecordStore(storeName, false);
                    writeSave(saveData);
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception ignored) {
                    }
                    recordStore = null;
                }
                score = 0;
                flightStatus = 3;
                viewAngles.x = 0;
                viewAngles.y = 0;
                viewAngles.z = 0;
                throttle = 0;
                speed = 0;
                playerPosition.x = mission.startPosition.x;
                playerPosition.y = mission.startPosition.y;
                playerPosition.z = mission.startPosition.z;
                playerAngles.x = mission.startAngles.x;
                playerAngles.y = mission.startAngles.y;
                playerAngles.z = mission.startAngles.z;
                cameraPosition.x = playerPosition.x;
                cameraPosition.y = playerPosition.y;
                // The camera starts 1300 units behind the start point on z.
                cameraPosition.z = playerPosition.z - 1300;
                hitPoints = plane.armor;
                damaged = false;
                deathTimer = 0;
                bossKills = 0;
                mission.messages[0] = texts[65];
                mission.messages[1] = texts[3];
                mission.messages[2] = texts[32];
                mission.messages[3] = texts[69];
                mission.messages[4] = texts[49];
                mission.messages[5] = texts[0];
                // Zeroing the lifetimes frees all 13 shot slots; the counters below are reset to
                // match.
                for (int i = 0; i < 13; i++) {
                    shotData[i * 4 + 1] = 0;
                }
                gunShotCount = 0;
                missileCount = 0;
                enemyShotCount = 0;
                gunCooldown = 0;
                missileCooldown = 0;
                lockedTarget = -1;
                vibration = 0;
                // A plane with missiles starts in missile mode.
                if ((plane.weaponFlags & 2) != 0) {
                    weaponMode = 1;
                } else {
                    weaponMode = 0;
                }
                remainingEnemies = mission.enemyCount;
                for (int i = 0; i < 16; i++) {
                    effectData[i * 2 + 1] = 0;
                }
                // Each enemy owns 28 ints in mission.enemies and two vectors in enemyVectors:
                // position, then a 4096-length forward vector. Fields 0–2 hold the spawn position.
                // Fields 3 and 4 hold the starting pitch and yaw, field 6 the kind, field 8 the
                // starting hit points and field 19 the current ones. Fields 21–23 hold pitch, yaw
                // and roll, and field 20 the fire cooldown.
                for (int n = 0; n < mission.enemyCount; n++) {
                    // A negative field 1 marks a random spawn, with field 0 as the spawn radius.
                    if (mission.enemies[n * 28 + 1] >= 0) {
                        mission.enemyVectors[n * 2 + 0].x = mission.enemies[n * 28 + 0];
                        mission.enemyVectors[n * 2 + 0].y = mission.enemies[n * 28 + 1];
                        mission.enemyVectors[n * 2 + 0].z = mission.enemies[n * 28 + 2];
                    } else {
                        // random spawn around the player
                        tmpVec.x = 0;
                        tmpVec.y = 0;
                        // Field 0 must be non-zero here because it is a modulus. The offset is 0
                        // to field 0 minus 1 along a random heading, tilted only for kind 1.
                        tmpVec.z = Math.abs(random.nextInt() % mission.enemies[n * 28 + 0]);
                        workTrans.setIdentity();
                        if (mission.enemies[n * 28 + 6] == 1) {
                            rotateX(workTrans, Math.abs(random.nextInt() % 4096));
                        }
                        rotateY(workTrans, Math.abs(random.nextInt() % 4096));
                        tmpVec = workTrans.transform(tmpVec);
                        mission.enemyVectors[n * 2 + 0].x = tmpVec.x + playerPosition.x;
                        // Downward offsets are dropped, and kinds other than 1 always spawn at the
                        // player's height.
                        if (tmpVec.y < 0 || mission.enemies[n * 28 + 6] != 1) {
                            tmpVec.y = 0;
                        }
                        mission.enemyVectors[n * 2 + 0].y = tmpVec.y + playerPosition.y;
                        mission.enemyVectors[n * 2 + 0].z = tmpVec.z + playerPosition.z;
                    }
                    int dx = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                    int dy = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                    int dz = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                    // Each square fits in a long, but the sum of three can pass Long.MAX_VALUE and
                    // wrap negative. A negative sum is treated as the farthest possible distance.
                    mission.enemyDistances[n * 1 + 0] = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (mission.enemyDistances[n * 1 + 0] < 0L) {
                        mission.enemyDistances[n * 1 + 0] = Long.MAX_VALUE;
                    }
                    if (mission.enemies[n * 28 + 6] == 1) {
                        mission.enemies[n * 28 + 21] = mission.enemies[n * 28 + 3];
                        mission.enemies[n * 28 + 22] = mission.enemies[n * 28 + 4];
                        mission.enemies[n * 28 + 23] = 0;
                        tmpVec.x = 0;
                        tmpVec.y = 0;
                        tmpVec.z = 4096;
                        workTrans.setIdentity();
                        rotateX(workTrans, mission.enemies[n * 28 + 21]);
                        rotateY(workTrans, mission.enemies[n * 28 + 22]);
                        tmpVec = workTrans.transform(tmpVec);
                    } else {
                        mission.enemies[n * 28 + 21] = mission.enemies[n * 28 + 3];
                        mission.enemies[n * 28 + 22] = mission.enemies[n * 28 + 4];
                    }
                    // Turn rates come from field 7: roll per frame is four times it and pitch per
                    // frame three times. Example: 5 gives 20 and 15.
                    mission.enemies[n * 28 + 13] = mission.enemies[n * 28 + 7] * 4;
                    mission.enemies[n * 28 + 14] = mission.enemies[n * 28 + 7] * 3;
                    mission.enemies[n * 28 + 20] = 0;
                    mission.enemies[n * 28 + 26] = 0;
                    mission.enemies[n * 28 + 19] = mission.enemies[n * 28 + 8];
                    mission.enemies[n * 28 + 24] = 0;
                    // Field 18 is the status: 0 waiting, 1 chasing, 2 levelling for a loop, 3
                    // looping, 4 falling after a kill, 5 out of play. The first initialEnemies
                    // start active; the rest wait until kills bring them in.
                    if (n < mission.initialEnemies) {
                        mission.enemies[n * 28 + 18] = 1;
                    } else {
                        mission.enemies[n * 28 + 18] = 0;
                    }
                }
                timeLeft = mission.settings[0] * 1000;
                message = null;
                messageTimer = 0;
                // settings[5] is a message index, or negative for none. The message shows for 20
                // frames.
                if (mission.settings[5] >= 0) {
                    message = mission.messages[mission.settings[5]];
                    messageTimer = 20;
                }
                // A start above 100 is airborne, so it begins at throttle 1 on easy and 2
                // otherwise, with the matching speed.
                if (playerPosition.y > 100) {
                    if (difficulty == 0) {
                        throttle = 1;
                    } else {
                        throttle = 2;
                    }
                    speed = plane.speeds[throttle];
                }
                updateCamera();
                state = 23;
            } else if (state == 18) {
                if (clearedFlags[planeIndex] >= 8) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
                state = 19;
            }
            keysPressed = keyState(0, 0);
            keysHeld = currentKeys;
            // key repeat: fresh presses count at once, held keys repeat after a delay
            if ((keysRepeated = keysPressed) != 0) {
                // After a fresh press, held keys wait 4096 (one second) before repeating, then
                // repeat every 512 (125 ms). With 409-unit frames that is every second frame.
                repeatTimer = 4096;
            } else if ((repeatTimer -= frameTime) <= 0) {
                keysRepeated = keysHeld;
                repeatTimer = 512;
            }
            int stateBefore = state;
            if (quitRequested) {
                quitRequested = false;
                aeroMission.quit();
                return;
            }
            // Outside flight the backdrop orbits: the player position becomes a point 1300 units
            // out, rotated by viewAngles.
            if (state != 23 && state != 24) {
                if (state == 2 || state == 3 || state == 21 || state == 4 || state == 5 || state == 6 || state == 7
                        || state == 14 || state == 15 || state == 16 || state == 17 || state == 12 || state == 13
                        || state == 10 || state == 11 || state == 8 || state == 9) {
                    playerPosition.x = 0;
                    playerPosition.y = 0;
                    playerPosition.z = 1300;
                    playerTrans.setIdentity();
                    rotateZ(playerTrans, viewAngles.z);
                    rotateX(playerTrans, viewAngles.x);
                    rotateY(playerTrans, viewAngles.y);
                    playerPosition = playerTrans.transform(playerPosition);
                    updateWorld();
                    updateObjects();
                    updateParticles();
                    updateHud();
                    // State 21 steers the view with keys instead. Elsewhere yaw advances 12 per
                    // frame, about 341 frames per lap. Pitch swings up to ±512 as sin(yaw) / 8,
                    // and roll is minus half the pitch.
                    if (state != 21) {
                        viewAngles.y += 12;
                        viewAngles.x = Util3D.sin(viewAngles.y) >> 3;
                        viewAngles.z = -viewAngles.x >> 1;
                    }
                }
            } else {
                lastPosition.x = playerPosition.x;
                lastPosition.y = playerPosition.y;
                lastPosition.z = playerPosition.z;
                int targetSpeed = 0;
                if (throttle > 0) {
                    // Any throttle ends a stall. The target speed shifts by up to 10 with sin of
                    // the pitch: it rises toward pitch 1024, the way a stall falls, and drops the
                    // other way.
                    fallSpeed = 0;
                    targetSpeed = plane.speeds[throttle] + (Util3D.sin(playerAngles.x) * 10 >> 12);
                } else if (playerPosition.y >= 0 && (flightStatus == 3 || flightStatus == 2)
                        && (speed <= plane.minSpeed || fallSpeed > 0)) {
                    // stall: the nose drops and the plane falls
                    playerAngles.x += 20 * Util3D.cos(playerAngles.x) + 4095 >> 12;
                    int sin = Util3D.sin(playerAngles.x);
                    if (sin > 0) {
                        // fallSpeed grows by about 2 * sin / 4096 per frame, rounded up. The
                        // target speed follows it, capped at 200.
                        fallSpeed += sin * 2 + 4095 >> 12;
                        targetSpeed = fallSpeed;
                        if (targetSpeed > 200) {
                            targetSpeed = 200;
                        }
                    } else {
                        // A nose-up stall keeps fallSpeed at 1 so the stall branch stays selected
                        // on the next frame.
                        fallSpeed = 1;
                    }
                }
                // Speed moves toward the target by at most plane.acceleration per frame.
                int speedDiff = targetSpeed - speed;
                if (speedDiff > 0) {
                    speed += Math.min(speedDiff, plane.acceleration);
                } else if (speedDiff < 0) {
                    speed -= Math.min(-speedDiff, plane.acceleration);
                }
                // Travel per frame is speed * 6 along the nose. Example: speed 200 moves 1200
                // units.
                velocity.z = speed * 6;
                velocity.x = 0;
                velocity.y = 0;
                if (speed > 0 || fallSpeed > 0) {
                    playerTrans.setIdentity();
                    rotateX(playerTrans, playerAngles.x);
                    rotateY(playerTrans, playerAngles.y);
                    velocity = playerTrans.transform(velocity);
                    playerPosition.x += velocity.x;
                    playerPosition.y += velocity.y;
                    playerPosition.z += velocity.z;
                }
                // In state 23 touching the ground is a crash (flightStatus 0) and ends the
                // mission. In state 24 it only clamps.
                if (playerPosition.y <= 0) {
                    playerPosition.y = 0;
                    speed = 1;
                    throttle = 0;
                    fallSpeed = 0;
                    timeLeft = 0;
                    if (state == 23) {
                        if ((optionFlags & 4) == 0) {
                            vibration = 6;
                            Display.getDisplay(aeroMission).vibrate(vibration * 300);
                        }
                        flightStatus = 0;
                    }
                } else if (playerPosition.y > 299997) {
                    playerPosition.y = 299997;
                    playerAngles.x = 0;
                }
                for (int s = 0; s < 13; s++) {
                    if (shotData[s * 4 + 1] > 0) {
                        // A shot below -100 is set to 1, so this frame's decrement expires it and
                        // releases its counter.
                        if (shotVectors[s * 2 + 0].y < -100) {
                            shotData[s * 4 + 1] = 1;
                        }
                        // Shot types: 0 player gun, 1 player missile, 2 enemy gun, 3 enemy
                        // missile. Types 0 and 2 fly straight. A player missile with target -1
                        // also flies straight; the others home.
                        if (shotData[s * 4 + 0] != 1 && shotData[s * 4 + 0] != 3) {
                            shotVectors[s * 2 + 0].x += shotVectors[s * 2 + 1].x;
                            shotVectors[s * 2 + 0].y += shotVectors[s * 2 + 1].y;
                            shotVectors[s * 2 + 0].z += shotVectors[s * 2 + 1].z;
                            if (--shotData[s * 4 + 1] == 0) {
                                if (shotData[s * 4 + 0] == 0) {
                                    gunShotCount--;
                                } else {
                                    enemyShotCount--;
                                }
                            }
                        } else {
                            if (shotData[s * 4 + 0] != 3 && shotData[s * 4 + 2] == -1) {
                                shotVectors[s * 2 + 0].x += shotVectors[s * 2 + 1].x;
                                shotVectors[s * 2 + 0].y += shotVectors[s * 2 + 1].y;
                                shotVectors[s * 2 + 0].z += shotVectors[s * 2 + 1].z;
                            } else {
                                // homing missile
                                shotVectors[s * 2 + 1].unit();
                                if (shotData[s * 4 + 0] == 3) {
                                    steer(playerPosition, shotVectors[s * 2 + 0], shotVectors[s * 2 + 1], 1200, 350);
                                    shotVectors[s * 2 + 1].x = shotVectors[s * 2 + 1].x * 1200 >> 12;
                                    shotVectors[s * 2 + 1].y = shotVectors[s * 2 + 1].y * 1200 >> 12;
                                    shotVectors[s * 2 + 1].z = shotVectors[s * 2 + 1].z * 1200 >> 12;
                                } else {
                                    steer(mission.enemyVectors[shotData[s * 4 + 2] * 2 + 0], shotVectors[s * 2 + 0],
                                            shotVectors[s * 2 + 1], 1500, 1050);
                                    shotVectors[s * 2 + 1].x = shotVectors[s * 2 + 1].x * 1500 >> 12;
                                    shotVectors[s * 2 + 1].y = shotVectors[s * 2 + 1].y * 1500 >> 12;
                                    shotVectors[s * 2 + 1].z = shotVectors[s * 2 + 1].z * 1500 >> 12;
                                }
                            }
                            if (--shotData[s * 4 + 1] == 0) {
                                if (shotData[s * 4 + 0] == 1) {
                                    missileCount--;
                                } else {
                                    enemyShotCount--;
                                }
                            }
                        }
                    }
                }
                for (int fx = 0; fx < 16; fx++) {
                    if (effectData[fx * 2 + 1] > 0) {
                        effectData[fx * 2 + 1]--;
                    }
                }
                for (int n = 0; n < mission.enemyCount; n++) {
                    if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                            || mission.enemies[n * 28 + 18] == 4) {
                        if (mission.enemies[n * 28 + 6] == 1) {
                            if (mission.enemies[n * 28 + 12] != 0) {
                                // hardMode 1 makes enemies 1.5 times faster. Example: field 12 of
                                // 300 gives 450.
                                int enemySpeed = (int) (mission.enemies[n * 28 + 12] * (1.0 + 0.5 * hardMode));
                                int pitchDelta = 0;
                                int rollDelta = 0;
                                if (mission.enemies[n * 28 + 18] == 1) {
                                    deltaVec.x = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                                    deltaVec.y = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                                    deltaVec.z = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                                    if (deltaVec.x == 0 && deltaVec.y == 0 && deltaVec.z == 0) {
                                        deltaVec.y = 1;
                                    }
                                    deltaVec.unit();
                                    int facing = deltaVec.x * mission.enemyVectors[n * 2 + 1].x
                                            + deltaVec.y * mission.enemyVectors[n * 2 + 1].y
                                            + deltaVec.z * mission.enemyVectors[n * 2 + 1].z;
                                    // A positive facing means the enemy's forward vector points
                                    // away from the player. Bit 4 of field 24 latches the first
                                    // frame of such a lock, so the chance to break off is rolled
                                    // once per lock. An enemy with field 7 at 8 or more then has a
                                    // 3% chance to start a loop (status 2).
                                    if (lockedTarget == n && facing > 0) {
                                        if ((mission.enemies[n * 28 + 24] & 4) == 0) {
                                            mission.enemies[n * 28 + 24] |= 4;
                                            if (mission.enemies[n * 28 + 7] >= 8 && Math.abs(random.nextInt() % 100) < 3) {
                                                mission.enemies[n * 28 + 25] = 0;
                                                mission.enemies[n * 28 + 18] = 2;
                                                mission.enemies[n * 28 + 24] &= ~4;
                                            }
                                        }
                                    } else {
                                        mission.enemies[n * 28 + 24] &= ~4;
                                    }
                                    int headOn = 0;
                                    // facing is a dot product of two 4096-length vectors, so it
                                    // spans about ±16777216. -15529580 is about -0.93 of that: the
                                    // enemy's nose points within roughly 22 degrees of straight at
                                    // the player.
                                    if (facing < -15529580) {
                                        headOn = 1;
                                        // 121000000 is 11000 squared, so this is a range check of
                                        // 11000 units.
                                        if (mission.enemyDistances[n * 1 + 0] <= 121000000L) {
                                            // Bit 1 of field 24 marks that this head-on pass has
                                            // begun, and at its start a 5% roll sets bit 2.
                                            // Without bit 2 the enemy's speed is capped at speed *
                                            // 6, the player's own travel per frame along the nose.
                                            if ((mission.enemies[n * 28 + 24] & 1) == 0) {
                                                mission.enemies[n * 28 + 24] |= 1;
                                                if (Math.abs(random.nextInt() % 100) < 5) {
                                                    mission.enemies[n * 28 + 24] |= 2;
                                                } else {
                                                    mission.enemies[n * 28 + 24] &= ~2;
                                                }
                                            } else if ((mission.enemies[n * 28 + 24] & 2) == 0 && enemySpeed > speed * 6) {
                                                enemySpeed = speed * 6;
                                            }
                                        } else {
                                            mission.enemies[n * 28 + 24] &= ~1;
                                        }
                                    } else {
                                        mission.enemies[n * 28 + 24] &= ~1;
                                    }
                                    int canClimb = 1;
                                    int pitchAngle = 0;
                                    if (difficulty == 0) {
                                        int dx = (mission.enemyVectors[n * 2 + 0].x - playerPosition.x) / 10;
                                        int dz = (mission.enemyVectors[n * 2 + 0].z - playerPosition.z) / 10;
                                        long distSq = (long) dz * dz + (long) dx * dx;
                                        if (distSq > 2147483647L) {
                                            distSq = 2147483647L;
                                        }
                                        // Easy difficulty only. Coordinates are divided by 10
                                        // before squaring, so the int clamp is reached later. dist
                                        // then compresses above 8 by halving the excess. Example:
                                        // a raw 21 becomes 21 - 6 = 15, so from about 78,540
                                        // horizontal units (21 * 374 * 10) the enemy stops
                                        // climbing.
                                        int dist = Util3D.sqrt((int) distSq) / 187 / 2;
                                        if (dist >= 8) {
                                            dist -= dist - 8 >> 1;
                                        }
                                        if (dist >= 15) {
                                            canClimb = 0;
                                        }
                                    }
                                    deltaVec.x = playerPosition.x - mission.enemyVectors[n * 2 + 0].x;
                                    // With canClimb 0 the enemy is put at the player's height, its
                                    // roll snaps to the target and its pitch change cancels the
                                    // measured pitch angle.
                                    if (canClimb == 0) {
                                        mission.enemyVectors[n * 2 + 0].y = playerPosition.y;
                                    }
                                    deltaVec.y = playerPosition.y - mission.enemyVectors[n * 2 + 0].y;
                                    deltaVec.z = playerPosition.z - mission.enemyVectors[n * 2 + 0].z;
                                    if (deltaVec.x != 0 || deltaVec.y != 0 || deltaVec.z != 0) {
                                        deltaVec.unit();
                                        workTrans.setIdentity();
                                        rotateY(workTrans, -mission.enemies[n * 28 + 22]);
                                        rotateX(workTrans, -mission.enemies[n * 28 + 21]);
                                        rotateZ(workTrans, -mission.enemies[n * 28 + 23]);
                                        deltaVec = workTrans.transform(deltaVec);
                                        int turnAngle = angleOf(deltaVec.y, deltaVec.x) - 1024;
                                        int currentRoll = mission.enemies[n * 28 + 23] & 0xfff;
                                        int maxRoll = mission.enemies[n * 28 + 13];
                                        int desiredRoll = turnAngle + mission.enemies[n * 28 + 23] & 0xfff;
                                        int rollDiff;
                                        if (desiredRoll > currentRoll) {
                                            rollDiff = currentRoll - desiredRoll;
                                        } else {
                                            rollDiff = desiredRoll - currentRoll;
                                        }
                                        int newRoll;
                                        // Roll angles wrap at 4096, and the gap is measured the
                                        // short way round: a raw gap of -2048 or less is folded
                                        // with & 0xfff. Within maxRoll the desired roll is taken
                                        // outright. Otherwise the roll steps by maxRoll in the
                                        // shorter direction. Example: current 100, desired 4000
                                        // gives 100 - 4000 = -3900, folded to 196, so the roll
                                        // moves to 100 - maxRoll, crossing 0 instead of climbing
                                        // by 3900.
                                        if ((rollDiff <= -2048 ? rollDiff & 0xfff : Math.abs(rollDiff)) <= maxRoll) {
                                            newRoll = desiredRoll;
                                        } else if (desiredRoll > currentRoll) {
                                            if (currentRoll - desiredRoll <= -2048) {
                                                newRoll = currentRoll - maxRoll;
                                            } else {
                                                newRoll = currentRoll + maxRoll;
                                            }
                                        } else if (desiredRoll - currentRoll <= -2048) {
                                            newRoll = currentRoll + maxRoll;
                                        } else {
                                            newRoll = currentRoll - maxRoll;
                                        }
                                        if (canClimb == 0) {
                                            newRoll = desiredRoll;
                                        }
                                        rollDelta = newRoll - mission.enemies[n * 28 + 23];
                                        workTrans.setIdentity();
                                        rotateZ(workTrans, -rollDelta);
                                        tmpVec = workTrans.transform(deltaVec);
                                        pitchAngle = angleOf(tmpVec.y, tmpVec.z);
                                        // Pitch is corrected only when the measured angle is in
                                        // the first half-turn (0 to 2048) and above 64. Each
                                        // frame's change is capped by field 14, doubled on easy.
                                        if (pitchAngle <= 2048) {
                                            if (pitchAngle > 64) {
                                                if (difficulty == 0) {
                                                    pitchDelta = -(pitchAngle > mission.enemies[n * 28 + 14] * 2
                                                            ? mission.enemies[n * 28 + 14] * 2 : pitchAngle);
                                                } else {
                                                    pitchDelta = -(pitchAngle > mission.enemies[n * 28 + 14]
                                                            ? mission.enemies[n * 28 + 14] : pitchAngle);
                                                }
                                            }
                                        } else {
                                            pitchDelta = 0;
                                        }
                                    }
                                    // During a head-on pass the enemy keeps its pitch.
                                    if (headOn != 0) {
                                        pitchDelta = 0;
                                    }
                                    if (canClimb == 0) {
                                        pitchDelta = -pitchAngle;
                                    }
                                } else if (mission.enemies[n * 28 + 18] == 2) {
                                    // level the wings before looping
                                    int currentRoll = mission.enemies[n * 28 + 23] & 0xfff;
                                    int maxRoll = mission.enemies[n * 28 + 13];
                                    int targetRoll = 0;
                                    int rollDiff;
                                    if (targetRoll > currentRoll) {
                                        rollDiff = currentRoll - targetRoll;
                                    } else {
                                        rollDiff = targetRoll - currentRoll;
                                    }
                                    int newRoll;
                                    if ((rollDiff <= -2048 ? rollDiff & 0xfff : Math.abs(rollDiff)) <= maxRoll) {
                                        newRoll = targetRoll;
                                        mission.enemies[n * 28 + 18] = 3;
                                    } else if (targetRoll > currentRoll) {
                                        if (currentRoll - targetRoll <= -2048) {
                                            newRoll = currentRoll - maxRoll;
                                        } else {
                                            newRoll = currentRoll + maxRoll;
                                        }
                                    } else if (targetRoll - currentRoll <= -2048) {
                                        newRoll = currentRoll + maxRoll;
                                    } else {
                                        newRoll = currentRoll - maxRoll;
                                    }
                                    rollDelta = newRoll - mission.enemies[n * 28 + 23];
                                } else if (mission.enemies[n * 28 + 18] == 3) {
                                    pitchDelta = -mission.enemies[n * 28 + 14];
                                    // Field 25 sums the pitch turned during the loop, and 4096 is
                                    // one full loop; field 25 was zeroed when the loop began.
                                    // Example: field 7 of 8 gives a pitch rate of 24, so the loop
                                    // takes about 171 frames.
                                    if ((mission.enemies[n * 28 + 25] += mission.enemies[n * 28 + 14]) >= 4096) {
                                        mission.enemies[n * 28 + 18] = 1;
                                    }
                                } else {
                                    // shot down, falling with smoke
                                    pitchDelta = 20 * Util3D.cos(mission.enemies[n * 28 + 21]) + 4095 >> 12;
                                    // After 30 frames of falling the wreck explodes and leaves
                                    // play as status 5. continue skips its distance and firing
                                    // update for this frame.
                                    if (++mission.enemies[n * 28 + 27] >= 30) {
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 9;
                                                effectData[fx * 2 + 0] = 1;
                                                effectPositions[fx * 1 + 0].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx * 1 + 0].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx * 1 + 0].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                        playSound(3);
                                        mission.enemies[n * 28 + 18] = 5;
                                        continue;
                                    }
                                    // While falling, a smoke puff is added every second frame if
                                    // an effect slot is free.
                                    if (++mission.enemies[n * 28 + 26] >= 2) {
                                        mission.enemies[n * 28 + 26] = 0;
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 5;
                                                effectData[fx * 2 + 0] = 3;
                                                effectPositions[fx * 1 + 0].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx * 1 + 0].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx * 1 + 0].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // At 10 hit points or fewer a live flying enemy jitters its pitch
                                // and roll by -64 to 63 each frame.
                                if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                                        && mission.enemies[n * 28 + 19] <= 10) {
                                    // badly damaged: wobble and trail smoke
                                    pitchDelta += Math.abs(random.nextInt() % 128) - 64;
                                    rollDelta += Math.abs(random.nextInt() % 128) - 64;
                                    if (++mission.enemies[n * 28 + 26] >= 5) {
                                        // Field 26 restarts at 0 to -6, so the next puff comes 5
                                        // to 11 frames later.
                                        mission.enemies[n * 28 + 26] = 0 - Math.abs(random.nextInt() % 7);
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 5;
                                                effectData[fx * 2 + 0] = 2;
                                                effectPositions[fx * 1 + 0].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx * 1 + 0].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx * 1 + 0].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                    }
                                }
                                forwardVec.x = 0;
                                forwardVec.y = 0;
                                forwardVec.z = 4096;
                                upVec.x = 0;
                                upVec.y = 4096;
                                upVec.z = 0;
                                // The deltas are applied first, in the enemy's own frame (roll,
                                // then pitch), and only then the current roll, pitch and yaw.
                                // Swapping this order would turn the steering into rotations about
                                // world axes.
                                enemyTrans.setIdentity();
                                rotateZ(enemyTrans, rollDelta);
                                rotateX(enemyTrans, pitchDelta);
                                rotateZ(enemyTrans, mission.enemies[n * 28 + 23]);
                                rotateX(enemyTrans, mission.enemies[n * 28 + 21]);
                                rotateY(enemyTrans, mission.enemies[n * 28 + 22]);
                                forwardVec = enemyTrans.transform(forwardVec);
                                upVec = enemyTrans.transform(upVec);
                                // The new yaw, pitch and roll are read back from the rotated
                                // forward and up vectors. Yaw comes from forward in the x/z plane.
                                // Yaw is then undone to read pitch, and pitch is undone to read
                                // roll, so the three stored angles stay consistent with the
                                // combined rotation.
                                mission.enemies[n * 28 + 22] = angleOf(forwardVec.x, forwardVec.z);
                                enemyTrans.setIdentity();
                                rotateY(enemyTrans, -mission.enemies[n * 28 + 22]);
                                forwardVec = enemyTrans.transform(forwardVec);
                                upVec = enemyTrans.transform(upVec);
                                mission.enemies[n * 28 + 21] = angleOf(-forwardVec.y, forwardVec.z);
                                enemyTrans.setIdentity();
                                rotateX(enemyTrans, -mission.enemies[n * 28 + 21]);
                                upVec = enemyTrans.transform(upVec);
                                mission.enemies[n * 28 + 23] = angleOf(-upVec.x, upVec.y);
                                tmpVec.x = 0;
                                tmpVec.y = 0;
                                tmpVec.z = 4096;
                                workTrans.setIdentity();
                                rotateZ(workTrans, mission.enemies[n * 28 + 23]);
                                rotateX(workTrans, mission.enemies[n * 28 + 21]);
                                rotateY(workTrans, mission.enemies[n * 28 + 22]);
                                tmpVec = workTrans.transform(tmpVec);
                                mission.enemyVectors[n * 2 + 1].x = tmpVec.x;
                                mission.enemyVectors[n * 2 + 1].y = tmpVec.y;
                                mission.enemyVectors[n * 2 + 1].z = tmpVec.z;
                                // Adding 2048 before >> 12 rounds to nearest instead of toward
                                // negative infinity.
                                mission.enemyVectors[n * 2 + 0].x += mission.enemyVectors[n * 2 + 1].x * enemySpeed + 2048 >> 12;
                                mission.enemyVectors[n * 2 + 0].y += mission.enemyVectors[n * 2 + 1].y * enemySpeed + 2048 >> 12;
                                mission.enemyVectors[n * 2 + 0].z += mission.enemyVectors[n * 2 + 1].z * enemySpeed + 2048 >> 12;
                                // An enemy that reaches the ground is levelled, and its forward
                                // vector is rebuilt from the new angles.
                                if (mission.enemyVectors[n * 2 + 0].y < 0) {
                                    mission.enemyVectors[n * 2 + 0].y = 0;
                                    mission.enemies[n * 28 + 23] = 0;
                                    mission.enemies[n * 28 + 21] = 0;
                                    tmpVec.x = 0;
                                    tmpVec.y = 0;
                                    tmpVec.z = 4096;
                                    workTrans.setIdentity();
                                    rotateZ(workTrans, mission.enemies[n * 28 + 23]);
                                    rotateX(workTrans, mission.enemies[n * 28 + 21]);
                                    rotateY(workTrans, mission.enemies[n * 28 + 22]);
                                    tmpVec = workTrans.transform(tmpVec);
                                    mission.enemyVectors[n * 2 + 1].x = tmpVec.x;
                                    mission.enemyVectors[n * 2 + 1].y = tmpVec.y;
                                    mission.enemyVectors[n * 2 + 1].z = tmpVec.z;
                                }
                            }
                        } else if (mission.enemies[n * 28 + 6] == 2) {
                            // Kind 2 turns 20 per frame, a full circle in about 205 frames, and
                            // moves field 12 units per frame.
                            mission.enemies[n * 28 + 22] += 20;
                            mission.enemies[n * 28 + 22] &= 0xfff;
                            tmpVec.x = 0;
                            tmpVec.y = 0;
                            tmpVec.z = mission.enemies[n * 28 + 12];
                            workTrans.setIdentity();
                            rotateX(workTrans, mission.enemies[n * 28 + 21]);
                            rotateY(workTrans, mission.enemies[n * 28 + 22]);
                            tmpVec = workTrans.transform(tmpVec);
                            mission.enemyVectors[n * 2 + 0].x += tmpVec.x;
                            mission.enemyVectors[n * 2 + 0].y += tmpVec.y;
                            mission.enemyVectors[n * 2 + 0].z += tmpVec.z;
                        }
                        if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3) {
                            int dx = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                            int dy = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                            int dz = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                            mission.enemyDistances[n * 1 + 0] = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                            if (mission.enemyDistances[n * 1 + 0] < 0L) {
                                mission.enemyDistances[n * 1 + 0] = Long.MAX_VALUE;
                            }
                            if (dx == 0 && dy == 0 && dz == 0) {
                                dy = 1;
                            }
                            if (mission.enemies[n * 28 + 20] > 0) {
                                mission.enemies[n * 28 + 20]--;
                            }
                            // Firing needs all of these: field 7 above 2, a non-zero kind, no
                            // cooldown, fewer than 8 enemy shots, the player within 11000 units
                            // and still flying.
                            if (mission.enemies[n * 28 + 7] > 2 && mission.enemies[n * 28 + 6] != 0
                                    && mission.enemies[n * 28 + 20] == 0 && enemyShotCount < 8
                                    && mission.enemyDistances[n * 1 + 0] <= 121000000L && flightStatus == 3) {
                                int fire = 0;
                                if (mission.enemies[n * 28 + 6] == 2) {
                                    fire = 1;
                                } else {
                                    deltaVec.x = dx;
                                    deltaVec.y = dy;
                                    deltaVec.z = dz;
                                    deltaVec.unit();
                                    // Kind 1 fires only when its nose points within about 22
                                    // degrees of the player.
                                    if (deltaVec.x * mission.enemyVectors[n * 2 + 1].x
                                            + deltaVec.y * mission.enemyVectors[n * 2 + 1].y
                                            + deltaVec.z * mission.enemyVectors[n * 2 + 1].z < -15529580) {
                                        fire = 1;
                                    }
                                }
                                if (fire != 0) {
                                    int slot;
                                    // The caps on live shots add up to the 13 slots: gunShotCount
                                    // below 4, one missile and enemyShotCount below 8. So this
                                    // scan finds a free slot as long as those counters match the
                                    // live shots. Every path that ends a shot must decrement the
                                    // matching counter.
                                    for (slot = 0; slot < 13 && shotData[slot * 4 + 1] != 0; slot++) {
                                    }
                                    shotVectors[slot * 2 + 0].x = mission.enemyVectors[n * 2 + 0].x;
                                    shotVectors[slot * 2 + 0].y = mission.enemyVectors[n * 2 + 0].y;
                                    shotVectors[slot * 2 + 0].z = mission.enemyVectors[n * 2 + 0].z;
                                    enemyShotCount++;
                                    // Hard-mode shots from kinds other than 2 live 30 frames and
                                    // do double damage. 39 in 100 are homing missiles (type 3)
                                    // with a 53-frame cooldown; the rest are gun rounds with a
                                    // 13-frame cooldown.
                                    if (mission.enemies[n * 28 + 6] != 2 && hardMode != 0) {
                                        shotData[slot * 4 + 1] = 30;
                                        shotData[slot * 4 + 3] = mission.enemies[n * 28 + 17] * 2;
                                        if (Math.abs(random.nextInt() % 100) > 60) {
                                            mission.enemies[n * 28 + 20] = 53;
                                            shotData[slot * 4 + 0] = 3;
                                        } else {
                                            mission.enemies[n * 28 + 20] = 13;
                                            shotData[slot * 4 + 0] = 2;
                                        }
                                        shotVectors[slot * 2 + 1].x = mission.enemyVectors[n * 2 + 1].x * 1200 >> 12;
                                        shotVectors[slot * 2 + 1].y = mission.enemyVectors[n * 2 + 1].y * 1200 >> 12;
                                        shotVectors[slot * 2 + 1].z = mission.enemyVectors[n * 2 + 1].z * 1200 >> 12;
                                    } else {
                                        shotData[slot * 4 + 0] = 2;
                                        shotData[slot * 4 + 3] = mission.enemies[n * 28 + 17];
                                        if (mission.enemies[n * 28 + 6] == 2) {
                                            mission.enemies[n * 28 + 20] = 15;
                                            shotData[slot * 4 + 1] = 10;
                                            // Negating the offset gives the direction from this
                                            // enemy to the player, so kind 2 aims straight at the
                                            // player at 1200 per frame.
                                            deltaVec.x = -dx;
                                            deltaVec.y = -dy;
                                            deltaVec.z = -dz;
                                            deltaVec.unit();
                                            shotVectors[slot * 2 + 1].x = deltaVec.x * 1200 >> 12;
                                            shotVectors[slot * 2 + 1].y = deltaVec.y * 1200 >> 12;
                                            shotVectors[slot * 2 + 1].z = deltaVec.z * 1200 >> 12;
                                        } else {
                                            mission.enemies[n * 28 + 20] = 10;
                                            shotData[slot * 4 + 1] = 10;
                                            // The forward vector has length 4096, so after >> 12
                                            // the shot moves 1800 plus the enemy's speed per frame
                                            // along the enemy's nose.
                                            shotVectors[slot * 2 + 1].x = mission.enemyVectors[n * 2 + 1].x * (1800 + mission.enemies[n * 28 + 12]) >> 12;
                                            shotVectors[slot * 2 + 1].y = mission.enemyVectors[n * 2 + 1].y * (1800 + mission.enemies[n * 28 + 12]) >> 12;
                                            shotVectors[slot * 2 + 1].z = mission.enemyVectors[n * 2 + 1].z * (1800 + mission.enemies[n * 28 + 12]) >> 12;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (state == 23) {
                    if (speed > 0) {
                        for (int k = 0; k < mission.settings[3]; k++) {
                            tmpVec.x = mission.obstacles[k * 8 + 0];
                            tmpVec.y = mission.obstacles[k * 8 + 1];
                            tmpVec.z = mission.obstacles[k * 8 + 2];
                            // lastPosition is the player's position before this frame's move.
                            // Obstacles are 8 ints each: position in 0–2 and radius in 7.
                            if (hitTest(playerPosition, lastPosition, tmpVec, mission.obstacles[k * 8 + 7])) {
                                throttle = 0;
                                speed = 0;
                                timeLeft = 0;
                                flightStatus = 1;
                                break;
                            }
                        }
                    }
                    for (int s = 0; s < 13; s++) {
                        if (shotData[s * 4 + 1] > 0) {
                            // tmpVec is the shot's position before this frame's move, so the test
                            // is given both ends of the step.
                            tmpVec.x = shotVectors[s * 2 + 0].x - shotVectors[s * 2 + 1].x;
                            tmpVec.y = shotVectors[s * 2 + 0].y - shotVectors[s * 2 + 1].y;
                            tmpVec.z = shotVectors[s * 2 + 0].z - shotVectors[s * 2 + 1].z;
                            if (shotData[s * 4 + 0] != 0 && shotData[s * 4 + 0] != 1) {
                                // enemy shot against the player
                                if (hitTest(shotVectors[s * 2 + 0], tmpVec, playerPosition, mission.hitRadius)) {
                                    shotData[s * 4 + 1] = 0;
                                    enemyShotCount--;
                                    // Field 3 of the shot is its damage. At 0 hit points the plane
                                    // is shot down (flightStatus 2), and deathTimer holds the
                                    // mission end for 20 more frames.
                                    hitPoints -= shotData[s * 4 + 3];
                                    if (hitPoints <= 0) {
                                        timeLeft = 0;
                                        flightStatus = 2;
                                        deathTimer = 20;
                                        vibration = 6;
                                    } else {
                                        vibration = 2;
                                    }
                                    // Bit 4 of optionFlags turns vibration off. The length is
                                    // vibration * 300 ms: 1800 ms for the fatal hit, 600 ms
                                    // otherwise.
                                    if ((optionFlags & 4) == 0) {
                                        Display.getDisplay(aeroMission).vibrate(vibration * 300);
                                    }
                                    damaged = true;
                                }
                            } else {
                                // player shot against the enemies
                                hitLoop: for (int target = 0; target < mission.enemyCount; target++) {
                                    if (mission.enemies[target * 28 + 18] >= 1 && mission.enemies[target * 28 + 18] <= 3) {
                                        deltaVec.x = mission.enemyVectors[target * 2 + 0].x;
                                        deltaVec.y = mission.enemyVectors[target * 2 + 0].y;
                                        deltaVec.z = mission.enemyVectors[target * 2 + 0].z;
                                        if (hitTest(shotVectors[s * 2 + 0], tmpVec, deltaVec, mission.enemies[target * 28 + 9])) {
                                            shotData[s * 4 + 1] = 0;
                                            if (shotData[s * 4 + 0] == 0) {
                                                gunShotCount--;
                                                mission.enemies[target * 28 + 19] -= plane.gunDamage;
                                            } else {
                                                missileCount--;
                                                mission.enemies[target * 28 + 19] -= plane.missileDamage;
                                            }
                                            if (mission.enemies[target * 28 + 19] <= 0) {
                                                playSound(3);
                                                for (int fx = 0; fx < 16; fx++) {
                                                    if (effectData[fx * 2 + 1] == 0) {
                                                        effectData[fx * 2 + 1] = 9;
                                                        effectData[fx * 2 + 0] = 1;
                                                        effectPositions[fx * 1 + 0].x = mission.enemyVectors[target * 2 + 0].x;
                                                        effectPositions[fx * 1 + 0].y = mission.enemyVectors[target * 2 + 0].y;
                                                        effectPositions[fx * 1 + 0].z = mission.enemyVectors[target * 2 + 0].z;
                                                        break;
                                                    }
                                                }
                                                // Only moving kind-1 enemies (field 12 non-zero)
                                                // fall and smoke as status 4 before the final
                                                // explosion. Everything else goes straight to status
                                                // 5.
                                                if (mission.enemies[target * 28 + 6] == 1 && mission.enemies[target * 28 + 12] != 0) {
                                                    mission.enemies[target * 28 + 18] = 4;
                                                    mission.enemies[target * 28 + 26] = 0;
                                                    mission.enemies[target * 28 + 27] = 0;
                                                } else {
                                                    mission.enemies[target * 28 + 18] = 5;
                                                }
                                                if (mission.enemies[target * 28 + 11] >= 0) {
                                                    message = mission.messages[mission.enemies[target * 28 + 11]];
                                                    messageTimer = 10;
                                                }
                                                score += mission.enemies[target * 28 + 5];
                                                remainingEnemies--;
                                                // A kill with field 16 equal to 1 counts toward
                                                // settings[7]. Reaching that count ends the mission
                                                // by zeroing remainingEnemies.
                                                if (mission.enemies[target * 28 + 16] == 1 && ++bossKills >= mission.settings[7]) {
                                                    remainingEnemies = 0;
                                                }
                                                // bring in the next waiting enemy
                                                for (int next = target; next < mission.enemyCount; next++) {
                                                    if (mission.enemies[next * 28 + 18] == 0 && mission.enemies[next * 28 + 19] > 0) {
                                                        if (mission.enemies[next * 28 + 1] >= 0) {
                                                            mission.enemyVectors[next * 2 + 0].x = mission.enemies[next * 28 + 0];
                                                            mission.enemyVectors[next * 2 + 0].y = mission.enemies[next * 28 + 1];
                                                            mission.enemyVectors[next * 2 + 0].z = mission.enemies[next * 28 + 2];
                                                        } else {
                                                            tmpVec.x = 0;
                                                            tmpVec.y = 0;
                                                            tmpVec.z = Math.abs(random.nextInt() % mission.enemies[next * 28 + 0]);
                                                            workTrans.setIdentity();
                                                            if (mission.enemies[next * 28 + 6] == 1) {
                                                                rotateX(workTrans, Math.abs(random.nextInt() % 4096));
                                                            }
                                                            rotateY(workTrans, Math.abs(random.nextInt() % 4096));
                                                            tmpVec = workTrans.transform(tmpVec);
                                                            mission.enemyVectors[next * 2 + 0].x = tmpVec.x + playerPosition.x;
                                                            if (tmpVec.y < 0 || mission.enemies[next * 28 + 6] != 1) {
                                                                tmpVec.y = 0;
                                                            }
                                                            mission.enemyVectors[next * 2 + 0].y = tmpVec.y + playerPosition.y;
                                                            mission.enemyVectors[next * 2 + 0].z = tmpVec.z + playerPosition.z;
                                                        }
                                                        int nx = mission.enemyVectors[next * 2 + 0].x - playerPosition.x;
                                                        int ny = mission.enemyVectors[next * 2 + 0].y - playerPosition.y;
                                                        int nz = mission.enemyVectors[next * 2 + 0].z - playerPosition.z;
                                                        mission.enemyDistances[next * 1 + 0] = (long) nx * nx + (long) ny * ny
                                                                + (long) nz * nz;
                                                        if (mission.enemyDistances[next * 1 + 0] < 0L) {
                                                            mission.enemyDistances[next * 1 + 0] = Long.MAX_VALUE;
                                                        }
                                                        mission.enemies[next * 28 + 18] = 1;
                                                        break;
                                                    }
                                                }
                                                break hitLoop;
                                            }
                                            playSound(2);
                                            for (int fx = 0; fx < 16; fx++) {
                                                if (effectData[fx * 2 + 1] == 0) {
                                                    effectData[fx * 2 + 1] = 9;
                                                    effectData[fx * 2 + 0] = 0;
                                                    effectPositions[fx * 1 + 0].x = mission.enemyVectors[target * 2 + 0].x;
                                                    effectPositions[fx * 1 + 0].y = mission.enemyVectors[target * 2 + 0].y;
                                                    effectPositions[fx * 1 + 0].z = mission.enemyVectors[target * 2 + 0].z;
                                                    break;
                                                }
                                            }
                                            break hitLoop;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // lock on to the nearest enemy in front of the player
                    lockedTarget = -1;
                    // 625000001 is 25000 squared plus one, so a lock needs an enemy within 25000
                    // units. Among those, the nearest one wins.
                    long nearest = 625000001L;
                    for (int n = 0; n < mission.enemyCount; n++) {
                        if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                                && mission.enemyDistances[n * 1 + 0] < nearest) {
                            tmpVec.x = 0;
                            tmpVec.y = 0;
                            tmpVec.z = 4096;
                            workTrans.setIdentity();
                            rotateX(workTrans, playerAngles.x);
                            rotateY(workTrans, playerAngles.y);
                            tmpVec = workTrans.transform(tmpVec);
                            deltaVec.x = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                            deltaVec.y = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                            deltaVec.z = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                            if (deltaVec.x == 0 && deltaVec.y == 0 && deltaVec.z == 0) {
                                deltaVec.y = 1;
                            }
                            deltaVec.unit();
                            // 13953925 is about 0.83 of 4096 * 4096, so the enemy must lie within
                            // roughly 34 degrees of the nose.
                            if (deltaVec.x * tmpVec.x + deltaVec.y * tmpVec.y + deltaVec.z * tmpVec.z > 13953925) {
                                lockedTarget = n;
                                nearest = mission.enemyDistances[n * 1 + 0];
                            }
                        }
                    }
                    // Switching weapons needs both flags: bit 1 guns, bit 2 missiles.
                    if (hasKey(keysPressed, 131072) && (plane.weaponFlags & 3) == 3) {
                        weaponMode ^= 1;
                    }
                    if (gunCooldown > 0) {
                        gunCooldown--;
                    }
                    if (missileCooldown > 0) {
                        missileCooldown--;
                    }
                    if (weaponMode == 0) {
                        // Guns fire while the key is held, with a 3-frame cooldown and at most 4
                        // rounds alive. A round lives 12 frames, and its velocity includes the
                        // plane's own, so it always outruns the plane.
                        if ((hasKey(keysHeld, 65536) || hasKey(keysHeld, 262144)) && gunCooldown == 0
                                && (plane.weaponFlags & 1) != 0 && gunShotCount < 4) {
                            int slot;
                            for (slot = 0; slot < 13 && shotData[slot * 4 + 1] != 0; slot++) {
                            }
                            gunCooldown = 3;
                            gunShotCount++;
                            shotData[slot * 4 + 1] = 12;
                            shotData[slot * 4 + 0] = 0;
                            shotVectors[slot * 2 + 0].x = playerPosition.x;
                            shotVectors[slot * 2 + 0].y = playerPosition.y;
                            shotVectors[slot * 2 + 0].z = playerPosition.z;
                            tmpVec.x = 0;
                            tmpVec.y = 0;
                            tmpVec.z = 1800;
                            workTrans.setIdentity();
                            rotateX(workTrans, playerAngles.x);
                            rotateY(workTrans, playerAngles.y);
                            tmpVec = workTrans.transform(tmpVec);
                            shotVectors[slot * 2 + 1].x = velocity.x + tmpVec.x;
                            shotVectors[slot * 2 + 1].y = velocity.y + tmpVec.y;
                            shotVectors[slot * 2 + 1].z = velocity.z + tmpVec.z;
                            playSound(0);
                        }
                    } else if ((hasKey(keysPressed, 65536) || hasKey(keysPressed, 262144)) && missileCooldown == 0
                            && (plane.weaponFlags & 2) != 0 && missileCount == 0) {
                        int slot;
                        for (slot = 0; slot < 13 && shotData[slot * 4 + 1] != 0; slot++) {
                        }
                        missileCooldown = 50;
                        missileCount++;
                        shotData[slot * 4 + 1] = 40;
                        shotData[slot * 4 + 0] = 1;
                        shotVectors[slot * 2 + 0].x = playerPosition.x;
                        shotVectors[slot * 2 + 0].y = playerPosition.y;
                        shotVectors[slot * 2 + 0].z = playerPosition.z;
                        tmpVec.x = 0;
                        tmpVec.y = 0;
                        tmpVec.z = 1500;
                        workTrans.setIdentity();
                        rotateX(workTrans, playerAngles.x);
                        rotateY(workTrans, playerAngles.y);
                        tmpVec = workTrans.transform(tmpVec);
                        shotVectors[slot * 2 + 1].x = tmpVec.x;
                        shotVectors[slot * 2 + 1].y = tmpVec.y;
                        shotVectors[slot * 2 + 1].z = tmpVec.z;
                        shotData[slot * 4 + 2] = lockedTarget;
                        playSound(1);
                    }
                    turnInput.x = 0;
                    turnInput.y = 0;
                    turnInput.z = 0;
                    if (speed > 0) {
                        if (playerPosition.y > 0) {
                            // Each key mask has two bits, and either bit triggers. Roll works only
                            // off the ground; pitch works whenever the plane moves.
                            if (hasKey(keysHeld, 8196)) {
                                turnInput.z = -plane.turnRates[2];
                            } else if (hasKey(keysHeld, 32776)) {
                                turnInput.z = plane.turnRates[2];
                            }
                        }
                        if (hasKey(keysHeld, 16386)) {
                            turnInput.x = -plane.turnRates[0];
                        } else if (hasKey(keysHeld, 2049)) {
                            turnInput.x = plane.turnRates[0];
                        }
                        // Bit 2 of optionFlags inverts pitch.
                        if ((optionFlags & 2) != 0) {
                            turnInput.x = -turnInput.x;
                        }
                    }
                    if (hasKey(keysPressed, 64)) {
                        throttle = 0;
                    } else if (hasKey(keysPressed, 128)) {
                        throttle = 1;
                    } else if (hasKey(keysPressed, 256)) {
                        throttle = 2;
                    } else if (hasKey(keysPressed, 512)) {
                        throttle = 3;
                    }
                    // During a stall pitch input is dropped, so the nose drop cannot be
                    // overridden.
                    if (fallSpeed > 0) {
                        turnInput.x = 0;
                    }
                    if (turnInput.x != 0 || turnInput.z != 0) {
                        forwardAxis.x = 0;
                        forwardAxis.y = 0;
                        forwardAxis.z = 4096;
                        upAxis.x = 0;
                        upAxis.y = 4096;
                        upAxis.z = 0;
                        // Turn input is applied in the plane's own frame before its current
                        // orientation. Yaw, pitch and roll are then recovered from the rotated
                        // axes in that order, each after undoing the one before.
                        playerTrans.setIdentity();
                        rotateZ(playerTrans, turnInput.z);
                        rotateX(playerTrans, turnInput.x);
                        rotateZ(playerTrans, playerAngles.z);
                        rotateX(playerTrans, playerAngles.x);
                        rotateY(playerTrans, playerAngles.y);
                        forwardAxis = playerTrans.transform(forwardAxis);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.y = angleOf(forwardAxis.x, forwardAxis.z);
                        playerTrans.setIdentity();
                        rotateY(playerTrans, -playerAngles.y);
                        forwardAxis = playerTrans.transform(forwardAxis);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.x = angleOf(-forwardAxis.y, forwardAxis.z);
                        playerTrans.setIdentity();
                        rotateX(playerTrans, -playerAngles.x);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.z = angleOf(-upAxis.x, upAxis.y);
                    }
                }
                if (speed > 0 || fallSpeed > 0) {
                    // banking turns the plane
                    playerAngles.y -= Util3D.sin(playerAngles.z) * 6 >> 10;
                }
                updateCamera();
                updateWorld();
                updateObjects();
                updateParticles();
                updateHud();
                if (state == 23) {
                    if (hasKey(keysPressed, 524288)) {
                        commandAction(pauseCommand, this);
                    }
                    if (hasKey(keysPressed, 1048576)) {
                        commandAction(backCommand, this);
                    }
                    if (hasKey(keysPressed, 2097152)) {
                        applyLanguage(++language);
                    }
                }
            }
            if (state == 23) {
                if (deathTimer > 0) {
                    deathTimer--;
                }
                // timeLeft starts at settings[0] * 1000 and loses 100 per frame, so settings[0]
                // counts ten frames per unit. Example: 60 gives 600 frames, at least 60 s with the
                // 100 ms frame floor.
                timeLeft -= 100;
                // The mission ends once deathTimer has run out and either time is up or no enemies
                // remain. The result is set only while no message is pending, so a showing message
                // delays it.
                if (deathTimer <= 0 && (timeLeft <= 0 || remainingEnemies <= 0)) {
                    timeLeft = 0;
                    if (message == null) {
                        if (flightStatus != 3) {
                            // Indexed by flightStatus: 0 ground, 1 obstacle, 2 shot down. Any
                            // failure scores 0.
                            String[] failTexts = { texts[15], texts[15], texts[63] };
                            score = 0;
                            message = failTexts[flightStatus];
                            playSound(3);
                        } else {
                            if (score < 0) {
                                score = 0;
                            }
                            // 70 is the clear mark; state 24 uses the same mark to record a clear.
                            if (score >= 70) {
                                message = texts[61];
                            } else {
                                message = texts[63];
                            }
                            // "\\" is a single backslash character separating the verdict from the
                            // score line.
                            message = message + "\\" + formatNumber(score, 3) + " " + texts[82];
                        }
                        messageTimer = 50;
                        state = 24;
                    }
                }
            } else if (state == 24) {
                resetNeeded = true;
                // Results are processed only after the end message has been cleared.
                if (message == null) {
                    if (score > highScores[planeIndex][difficulty]) {
                        highScores[planeIndex][difficulty] = score;
                        saveData.setHighScores(highScores);
                        try {
                            recordStore = RecordStore.openRecordStore(storeName, false);
                            writeSave(saveData);
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (recordStore != null) {
                                    recordStore.closeRecordStore();
                                }
                            } catch (Exception ignored) {
                            }
                            recordStore = null;
                        }
                    }
                    if (score >= 70) {
                        boolean[] cleared = { false, false, false };
                        // clearedFlags holds one bit per difficulty for each plane. The / 4 test
                        // reads bit 2 only while the value stays below 8.
                        if (clearedFlags[planeIndex] / 4 == 1) {
                            cleared[2] = true;
                        }
                        if (clearedFlags[planeIndex] % 4 / 2 == 1) {
                            cleared[1] = true;
                        }
                        if (clearedFlags[planeIndex] % 2 == 1) {
                            cleared[0] = true;
                        }
                        if (!cleared[difficulty]) {
                            // Each difficulty's bit is added once. A first clear goes to state 18;
                            // otherwise play returns to state 16.
                            clearedFlags[planeIndex] += 1 << difficulty;
                            saveData.setCleared(clearedFlags);
                            try {
                                recordStore = RecordStore.openRecordStore(storeName, false);
                                writeSave(saveData);
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (recordStore != null) {
                                        recordStore.closeRecordStore();
                                    }
                                } catch (Exception ignored) {
                                }
                                recordStore = null;
                            }
                            state = 18;
                        } else {
                            state = 16;
                        }
                    } else {
                        state = 16;
                    }
                }
            } else if (state == 2) {
                if (--cursor == 0) {
                    state = 3;
                }
            } else if (state == 3) {
                if (keysPressed != 0) {
                    if (hasKey(keysPressed, 1048576)) {
                        // Any other key starts, except 524288 and 2097152.
                        commandAction(exitCommand, this);
                    } else if (hasKey(keysPressed, 2097152)) {
                        applyLanguage(++language);
                    } else if (!hasKey(keysPressed, 524288) && !hasKey(keysPressed, 2097152)) {
                        state = 4;
                    }
                }
            } else if (state == 5) {
                int x = menuItemPositions[0];
                cursor = mainMenuIndex;
                state = 6;
                for (int i = 0; i < 12; i += 2) {
                    menuItemPositions[i] = x;
                }
            } else if (state == 6) {
                if (hasKey(keysRepeated, 1) && --cursor < 0) {
                    cursor = 4;
                }
                if (hasKey(keysRepeated, 2) && ++cursor > 4) {
                    cursor = 0;
                }
                if (hasKey(keysPressed, 65536) || hasKey(keysPressed, 262144)) {
                    mainMenuIndex = cursor;
                    cursor = -1;
                    subCursor = 0;
                    state = 7;
                }
                if (hasKey(keysPressed, 1048576)) {
                    commandAction(exitCommand, this);
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
                if (hasKey(keysPressed, 131072)) {
                    planeIndex = 0;
                    state = 20;
                }
            } else if (state == 7) {
                if (mainMenuIndex == 0) {
                    state = 16;
                } else if (mainMenuIndex == 1) {
                    state = 8;
                } else if (mainMenuIndex == 2) {
                    state = 10;
                } else if (mainMenuIndex == 3) {
                    state = 12;
                } else {
                    exitCode = 1;
                    returnState = state;
                    state = 27;
                }
            } else if (state == 15) {
                if (hasKey(keysPressed, 65536) || hasKey(keysPressed, 262144)) {
                    planeIndex = 0;
                    state = 16;
                }
                if (hasKey(keysPressed, 131072)) {
                    planeIndex = 0;
                    state = 20;
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
            } else if (state == 21) {
                // In state 21, selectedItem, page, cursor and subCursor hold the bar lengths
                // shown. Each rises 96 per frame up to its gauge, so a full bar takes about 43
                // frames.
                if ((selectedItem += 96) > armorGauge) {
                    selectedItem = armorGauge;
                }
                if ((page += 96) > firepowerGauge) {
                    page = firepowerGauge;
                }
                if ((cursor += 96) > speedGauge) {
                    cursor = speedGauge;
                }
                if ((subCursor += 96) > handlingGauge) {
                    subCursor = handlingGauge;
                }
                if (hasKey(keysHeld, 1)) {
                    viewAngles.x += 64;
                }
                if (hasKey(keysHeld, 2)) {
                    viewAngles.x -= 64;
                }
                if (hasKey(keysHeld, 8)) {
                    viewAngles.y += 64;
                }
                if (hasKey(keysHeld, 4)) {
                    viewAngles.y -= 64;
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
            } else if (state == 17) {
                // Difficulty 0–2 wraps and is remembered per plane in lastDifficulty.
                if (hasKey(keysPressed, 1) && --cursor < 0) {
                    cursor = 2;
                }
                if (hasKey(keysPressed, 2) && ++cursor > 2) {
                    cursor = 0;
                }
                if (hasKey(keysPressed, 65536) || hasKey(keysPressed, 262144)) {
                    lastDifficulty[planeIndex] = cursor;
                    difficulty = cursor;
                    state = 22;
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
            } else if (state == 9) {
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
            } else if (state == 11) {
                if (hasKey(keysPressed, 1) && --cursor < 0) {
                    cursor = 3;
                }
                if (hasKey(keysPressed, 2) && ++cursor > 3) {
                    cursor = 0;
                }
                // 12 is bits 4 and 8 together. On rows 0–2 either key flips bit (1 << cursor) of
                // optionFlags. Row 3 cycles the language through languageIndices, saves it and
                // reloads the texts at once.
                if (hasKey(keysRepeated, 12)) {
                    if (hasKey(keysRepeated, 4)) {
                        if (cursor != 3) {
                            optionFlags ^= 1 << cursor;
                        } else if (--subCursor < 0) {
                            subCursor = languageIndices.length - 1;
                        }
                    }
                    if (hasKey(keysRepeated, 8)) {
                        if (cursor != 3) {
                            optionFlags ^= 1 << cursor;
                        } else if (languageIndices.length <= ++subCursor) {
                            subCursor = 0;
                        }
                    }
                    if (cursor == 3) {
                        language = subCursor;
                        saveData.setLanguage(language);
                        try {
                            recordStore = RecordStore.openRecordStore(storeName, false);
                            writeSave(saveData);
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (recordStore != null) {
                                    recordStore.closeRecordStore();
                                }
                            } catch (Exception ignored) {
                            }
                            recordStore = null;
                        }
                        byte[] data = null;
                        InputStream stream = null;
                        try {
                            // language indexes languageIndices, which picks the file name from
                            // languageCodes. Only the first five codes can be reached.
                            stream = getClass().getResourceAsStream("/" + languageCodes[languageIndices[language]] + ".bin");
                            if (stream == null) {
                                // continue restarts the main loop, skipping the back-key check and
                                // the repaint for this frame.
                                continue;
                            }
                            int available = stream.available();
                            data = new byte[available];
                            stream.read(data, 0, available);
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        try {
                            // The file holds the texts as UTF strings in index order. If it is
                            // shorter, readUTF throws and the remaining entries keep their
                            // previous language.
                            for (int i = 0; i < texts.length; i++) {
                                texts[i] = dataStream.readUTF();
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (dataStream != null) {
                                    dataStream.close();
                                }
                                if (byteStream != null) {
                                    byteStream.close();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // menuItems[2] is refreshed because the menu holds the string from before
                        // the reload.
                        menuItems[2] = texts[78];
                    }
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
            } else if (state == 29) {
                if (hasKey(keysRepeated, 1) && --cursor < 0) {
                    cursor = languageIndices.length - 1;
                }
                if (hasKey(keysRepeated, 2) && ++cursor > languageIndices.length - 1) {
                    cursor = 0;
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(exitCommand, this);
                }
                if (hasKey(keysRepeated, 65536) || hasKey(keysRepeated, 262144)) {
                    language = cursor;
                    saveData.setLanguage(language);
                    try {
                        recordStore = RecordStore.openRecordStore(storeName, false);
                        writeSave(saveData);
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            if (recordStore != null) {
                                recordStore.closeRecordStore();
                            }
                        } catch (Exception ignored) {
                        }
                        recordStore = null;
                    }
                    state = 0;
                }
            } else if (state == 13) {
                // Pages are clamped to 0–2, so pageStarts[page + 1] always exists. The selection
                // is kept within the page's range.
                if (hasKey(keysRepeated, 8)) {
                    if (++page > 2) {
                        page = 2;
                    }
                    pageFirst = pageStarts[page];
                    pageLast = pageStarts[page + 1] - 1;
                    selectedItem = pageFirst;
                }
                if (hasKey(keysRepeated, 4)) {
                    if (--page < 0) {
                        page = 0;
                    }
                    pageFirst = pageStarts[page];
                    pageLast = pageStarts[page + 1] - 1;
                    selectedItem = pageFirst;
                }
                if (hasKey(keysRepeated, 2) && ++selectedItem > pageLast) {
                    selectedItem = pageLast;
                }
                if (hasKey(keysRepeated, 1) && --selectedItem < pageFirst) {
                    selectedItem = pageFirst;
                }
                // The animation phase wraps at 4096, one turn every 16 frames.
                if ((subCursor += 256) >= 4096) {
                    subCursor -= 4096;
                }
                if (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
            } else if (state == 19) {
                if (hasKey(keysPressed, 65536) || hasKey(keysPressed, 524288) || hasKey(keysPressed, 1048576)
                        || hasKey(keysPressed, 262144)) {
                    state = 4;
                }
                if (hasKey(keysPressed, 2097152)) {
                    applyLanguage(++language);
                }
            } else if (state == 27) {
                // quitRequested makes the next pass call quit() and return. Until then the loop
                // repaints while painting is true, so nothing is disposed during a draw.
                quitRequested = true;
                while (painting) {
                    repaint();
                }
                for (int i = 0; i < 4; i++) {
                    if (figures[i] != null) {
                        try {
                            figures[i].dispose();
                        } catch (Exception ignored) {
                        }
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if (textures[i] != null) {
                        try {
                            textures[i].dispose();
                        } catch (Exception ignored) {
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (textures[i] != null) {
                        try {
                            activeTextures[i].dispose();
                        } catch (Exception ignored) {
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    try {
                        players[i].close();
                    } catch (Exception ignored) {
                    }
                }
            } else if (state == 0) {
                // Exit keys are honoured only once loadStep has reached 10.
                if (10 <= loadStep && (hasKey(keysPressed, 1048576) || hasKey(keysPressed, 524288))) {
                    commandAction(exitCommand, this);
                }
                try {
                    // Loading does one step per frame: 0, 10, 20, 30, then 40–75 in steps of 5,
                    // then 100. The screen can repaint between steps.
                    if (loadStep == 0) {
                        try {
                            try {
                                // Opening without create fails when no store exists. That marks a
                                // first run, which creates the store with default data as record 1
                                // and later goes to language selection (state 28).
                                recordStore = RecordStore.openRecordStore(storeName, false);
                                createNewSave = false;
                            } catch (Exception ex) {
                                createNewSave = true;
                            }
                            saveData = new SaveData();
                            if (createNewSave) {
                                recordStore = RecordStore.openRecordStore(storeName, true);
                                byte[] record = saveData.toBytes();
                                recordStore.addRecord(record, 0, record.length);
                            }
                            // Record 1 holds the save. The loaded values are then written back
                            // into saveData so both stay in step.
                            loadSave(recordStore.getRecord(1));
                            saveData.setCleared(clearedFlags);
                            saveData.setHighScores(highScores);
                            saveData.setPlane(planeIndex);
                            saveData.setOptions(optionFlags);
                            saveData.setLanguage(language);
                        } catch (Exception ex) {
                            loadError = true;
                        } finally {
                            try {
                                if (recordStore != null) {
                                    recordStore.closeRecordStore();
                                }
                            } catch (Exception ex) {
                                loadError = true;
                            }
                            recordStore = null;
                        }
                        byte[] data = null;
                        InputStream stream = null;
                        try {
                            stream = getClass().getResourceAsStream("/" + languageCodes[languageIndices[language]] + ".bin");
                            if (stream == null) {
                                // A missing text file makes the next pass try the next language.
                                // When all five are missing, the error screen (25) shows.
                                language++;
                                if (languageIndices.length <= language) {
                                    state = 25;
                                }
                                continue;
                            }
                            int available = stream.available();
                            data = new byte[available];
                            stream.read(data, 0, available);
                        } catch (Exception ex) {
                            loadError = true;
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        ByteArrayInputStream byteStream = null;
                        DataInputStream dataStream = null;
                        try {
                            byteStream = new ByteArrayInputStream(data);
                            dataStream = new DataInputStream(byteStream);
                            for (int i = 0; i < texts.length; i++) {
                                texts[i] = dataStream.readUTF();
                            }
                        } catch (Exception ex) {
                            loadError = true;
                        } finally {
                            try {
                                dataStream.close();
                                byteStream.close();
                            } catch (Exception ex) {
                                loadError = true;
                            }
                        }
                        // Any load failure leads to the error screen, state 25.
                        if (loadError) {
                            cursor = 0;
                            state = 25;
                            continue;
                        }
                        if (createNewSave) {
                            state = 28;
                        } else {
                            loadStep = 10;
                        }
                    } else if (loadStep == 10) {
                        exitCommand = new Command(texts[24], 1, 0);
                        backCommand = new Command(texts[7], 1, 7);
                        pauseCommand = new Command(texts[84], 1, 7);
                        resumeCommand = new Command(texts[88], 1, 7);
                        InputStream stream = null;
                        for (int i = 0; i < 16; i++) {
                            repaint();
                            // Images 0–15 load here, and 16–19 after the missions.
                            images[i] = Image.createImage("/" + imageNames[i] + ".GIF");
                        }
                        for (int i = 0; i < 4; i++) {
                            figures[i] = new Figure("/" + figureNames[i] + ".MBAC");
                        }
                        for (int i = 0; i < 4; i++) {
                            try {
                                stream = getClass().getResourceAsStream("/" + fseFileNames[i] + ".mid");
                                // Each sound is prefetched. If creation throws, that entry of
                                // players stays null.
                                players[i] = Manager.createPlayer(stream, "audio/midi");
                                players[i].prefetch();
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        loadStep = 20;
                    } else if (loadStep == 20) {
                        InputStream stream = null;
                        for (int i = 0; i < 1; i++) {
                            byte[] data = null;
                            repaint();
                            MissionSlot slot = new MissionSlot();
                            planes[i] = slot;
                            try {
                                stream = getClass().getResourceAsStream("/" + defaultModelName[i] + ".PDT");
                                int available = stream.available();
                                data = new byte[available];
                                stream.read(data, 0, available);
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception ignored) {
                                }
                                stream = null;
                            }
                            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                            DataInputStream dataStream = new DataInputStream(byteStream);
                            try {
                                // .PDT layout: weaponFlags byte, kind byte and a 20-byte name.
                                // Then come the gunDamage and missileDamage bytes and four speed
                                // ints, one per throttle setting. Three turn-rate ints follow,
                                // then acceleration, minSpeed and armor, 64 bytes in all. The
                                // bytes are read signed.
                                slot.weaponFlags = dataStream.readByte();
                                slot.kind = dataStream.readByte();
                                dataStream.skipBytes(20);
                                slot.gunDamage = dataStream.readByte();
                                slot.missileDamage = dataStream.readByte();
                                for (int k = 0; k < 4; k++) {
                                    slot.speeds[k] = dataStream.readInt();
                                }
                                for (int k = 0; k < 3; k++) {
                                    slot.turnRates[k] = dataStream.readInt();
                                }
                                slot.acceleration = dataStream.readInt();
                                slot.minSpeed = dataStream.readInt();
                                slot.armor = dataStream.readInt();
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (dataStream != null) {
                                        dataStream.close();
                                    }
                                    if (byteStream != null) {
                                        byteStream.close();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // the name is stored in the 20 bytes skipped above
                            slot.name = new String(data, 2, 20).trim();
                        }
                        loadStep = 30;
                    } else if (loadStep == 30) {
                        for (int i = 0; i < 3; i++) {
                            byte[] data = null;
                            repaint();
                            InputStream stream = getClass().getResourceAsStream("/" + pmmFileNames[i] + ".BIN");
                            try {
                                int available = stream.available();
                                data = new byte[available];
                                stream.read(data, 0, available);
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception ignored) {
                                }
                                // The three missions are picked by difficulty at mission start.
                                mapDataArray[i] = loadMission(data);
                            }
                        }
                        for (int i = 16; i < 20; i++) {
                            repaint();
                            images[i] = Image.createImage("/" + imageNames[i] + ".GIF");
                        }
                        loadStep = 40;
                    } else if (40 <= loadStep) {
                        // one texture per step
                        int index = (loadStep - 40) / 5;
                        if (index < 8) {
                            repaint();
                            try {
                                // A texture that fails to load stays null, and loading goes on.
                                textures[index] = new Texture("/" + textureFileNames[index] + ".BMP", true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            index++;
                            loadStep = 40 + index * 5;
                        } else {
                            loadStep = 100;
                            state = 1;
                        }
                    }
                } catch (Exception ex) {
                    cursor = 0;
                    state = 25;
                }
                if (state == 1) {
                    random = new Random(System.currentTimeMillis());
                    for (int i = 0; i < 4; i++) {
                        quadCorners[i] = new Vector3D();
                    }
                    for (int i = 0; i < 9; i++) {
                        workVectors[i] = new Vector3D();
                    }
                    quadCorners[0].x = -164;
                    quadCorners[0].y = 164;
                    quadCorners[1].x = -164;
                    quadCorners[1].y = -164;
                    quadCorners[2].x = 164;
                    quadCorners[2].y = -164;
                    quadCorners[3].x = 164;
                    quadCorners[3].y = 164;
                    // particleCommands layout: 3 header ints at 0–2 and 96 random values from
                    // -16384 to 16383 at 3–98. 9 footer ints at 99–107 fill all 108.
                    System.arraycopy(commandHeader, 0, particleCommands, 0, commandHeader.length);
                    System.arraycopy(commandFooter, 0, particleCommands, 99, commandFooter.length);
                    for (int i = 0; i < 96; i++) {
                        particleCommands[3 + i] = Math.abs(random.nextInt() % 32768) - 16384;
                        particleOrigins[i] = particleCommands[3 + i];
                    }
                    // 13 shots take 4 ints and 2 vectors each; 16 effects take 2 ints and 1 vector
                    // each.
                    shotData = new int[52];
                    shotVectors = new Vector3D[26];
                    for (int i = 0; i < 26; i++) {
                        shotVectors[i] = new Vector3D();
                    }
                    effectData = new int[32];
                    effectPositions = new Vector3D[16];
                    for (int i = 0; i < 16; i++) {
                        effectPositions[i] = new Vector3D();
                    }
                    for (int i = 0; i < 4; i++) {
                        if (figures[i] != null) {
                            // Figure i uses texture i, so the first four texture files pair with
                            // figureNames.
                            figures[i].setTexture(textures[i]);
                        }
                    }
                    // activeTextures[0] is switched per screen; entries 1–3 are fixed here.
                    activeTextures[1] = textures[7];
                    activeTextures[2] = textures[5];
                    activeTextures[3] = textures[6];
                    viewTrans.lookAt(cameraEye, cameraTarget, cameraUp);
                }
                keyState(0, 0);
                keyState(3, 0);
            } else if (state == 25) {
                if (hasKey(keysPressed, 3)) {
                    cursor = 1;
                }
                if (hasKey(keysPressed, 65536) || hasKey(keysPressed, 262144)) {
                    quitRequested = true;
                }
            }
            // A frame that changed state is not drawn, so the new state's setup runs before
            // anything is painted.
            if (state != stateBefore) {
                continue;
            }
            repaint();
            serviceRepaints();
            System.gc();
        }
    }

    /**
     * A plane's stats as read from its .PDT file.
     */
    static class MissionSlot {
        byte weaponFlags;
        byte kind;
        String name;
        int[] speeds = new int[4];
        int[] turnRates = new int[3];
        int acceleration;
        int minSpeed;
        int armor;
        byte gunDamage;
        byte missileDamage;
    }
}
