/*
 * Runs a 3D flight game screen on MIDP with the MascotCapsule micro3d API. run() on gameThread
 * first loads the save record, language strings, images, models, sounds, plane and mission data,
 * then steps the menus or the flight once per pass and requests a repaint. Key callbacks record
 * held keys in keyState and queue presses through the synchronized pollInput, which run drains
 * once per pass. The flight code steps the player, enemies, shots and effects in shared static
 * arrays, and paint() reads those arrays to draw the 3D scene and the HUD into a 176x220 back
 * buffer. Each save opens the record store, rewrites record 1 from saveData and closes the store
 * again.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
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
 *
 * Full-screen game canvas. It handles its own commands and runs its loop on gameThread, started by
 * the constructor.
 *
 * Nearly every field is static, so the values are shared by all instances and are not reset when a
 * new MissionCanvas is constructed.
 */
class MissionCanvas extends Canvas implements CommandListener, Runnable {


    /**
     * Strings
     *
     * 109 strings loaded from the language file and addressed by fixed index.
     *
     * Localised strings, indexed by fixed ids. A backslash inside a string marks a line break
     * where the drawing code splits it.
     */
    String[] texts = new String[109];
    /**
     * Set by the constructor. run uses it to quit the application and to reach the Display for
     * vibration.
     */
    private static AeroMission3D aeroMission;
    /**
     * Passed to setFullScreenMode by the constructor.
     */
    public static boolean fullScreenMode = true;
    public static boolean paused = false;
    /**
     * True while paint() runs. The shutdown state keeps calling repaint() until it reads false,
     * and only then disposes figures, textures and players.
     */
    public static boolean painting = false;
    /**
     * paint draws the help screen only while this is true. keyPressed sets it on every key, and
     * paint sets it again after drawing help.
     */
    public boolean bannerDrawn = false;
    /**
     * Each name is loaded as "/name.GIF" into images at the same index: 0..15 in load step 10 and
     * 16..19 in step 30. images[6 + d] is the glyph for digit d in the HUD counters.
     */
    static final String[] imageNames = {
        "JPAF176Y", "JPAG176Y", "JPDF176Y", "JPDG176Y", "JPR_176", "JPSF_176Y",
        "JPSL176_0", "JPSL176_1", "JPSL176_2", "JPSL176_3", "JPSL176_4",
        "JPSL176_5", "JPSL176_6", "JPSL176_7", "JPSL176_8", "JPSL176_9",
        "GGTR176_02", "GGTR_ITA", "GGTS", "GGE176"
    };
    /**
     * Loaded as "/name.MBAC" into figures by index. figures[0] is drawn at cockpitTrans,
     * figures[1] as the ground, and figures[2 + offset] for enemies and obstacles. Offsets 0 and 1
     * load the same file name.
     */
    static final String[] figureNames = {
        "fj39a03", "NewGround01", "F16C128_01", "F16C128_01"
    };
    /**
     * Loaded as "/name.BMP" into textures by index. Textures 0..3 are set on figures 0..3 after
     * loading, and through activeTextures 4 feeds the background quad, 5 the effects, 6 the shots
     * and 7 the sky.
     */
    static final String[] textureFileNames = {
        "JO01", "GM1M", "F16C_128_04", "F16C_128_02",
        "GM1B", "GTE", "GTM", "GTC"
    };
    /**
     * Loaded as "/name.BIN" and parsed by loadMission into mapDataArray. The mission chosen for a
     * flight is indexed by difficulty.
     */
    static final String[] pmmFileNames = { "PMM0", "PMM1", "PMM2" };
    /**
     * The same name as textureFileNames[0].
     */
    static final String[] pdtFileNames = { "JO01" };
    /**
     * Parallel to languageNames by index; both arrays hold eight entries.
     *
     * languageCodes and languageNames share one index. languageIndices maps a list position to that
     * index.
     */
    static final String[] languageCodes = {
        "english", "french", "spanish", "german", "italian",
        "chi_hk", "chi_sm", "chi_tw"
    };
    /**
     * Read as languageNames[languageIndices[i]] on the options screen and the first-run list, so
     * only the first five names appear.
     */
    static final String[] languageNames = {
        "English ", "Fran\u00e7ais", "Espa\u00f1ol", "Deutsch", "Italiano",
        "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587"
    };
    /**
     * Lists only the first five of the eight languages.
     *
     * Only these five entries of languageCodes can be selected.
     */
    static final int[] languageIndices = { 0, 1, 2, 3, 4 };
    /**
     * Four names, the same count as activeTextures and players.
     */
    static final String[] fseFileNames = { "FSE01", "FSE02", "FSE03", "FSE04" };
    /**
     * Current screen. run and commandAction write it, and paint forces it to 25 when asked to draw
     * a state it has no branch for.
     */
    static int state;
    /**
     * Copied from state at the top of each pass and not read elsewhere in run.
     */
    static int previousState;
    /**
     * Half the width by which the canvas exceeds the 176-pixel game area. The main menu places
     * items at 176 + xBase, and the first paint fills from -xBase.
     */
    int xBase;
    /**
     * Vertical counterpart of xBase. The first paint fills from -yBase.
     */
    int yBase;
    /**
     * Left and right inset of text and panels, set to 4 in run.
     */
    int marginX;
    int marginY;
    /**
     * Top of the striped panel on the list screens, below the title line.
     */
    int contentTop;
    /**
     * Y of the first main menu row, 68 + marginY.
     */
    int menuY;

    /** Fonts */
    static Font smallPlainFont;
    static Font mediumPlainFont;
    static Font largePlainFont;
    static Font smallBoldFont;
    static Font mediumBoldFont;
    static Font largeBoldFont;
    /**
     * These heights are fixed numbers, not font metrics. paint resets them every frame, one pixel
     * taller for languageCodes entries 5 and above.
     */
    static int smallPlainHeight;
    static int smallBoldHeight;
    static int mediumPlainHeight;
    static int mediumBoldHeight;
    static int largePlainHeight;
    static int largeBoldHeight;
    /**
     * Seeded from the clock when loading ends, before any enemy spawn reads it.
     */
    static Random random;
    /**
     * Reused by each screen: main menu row, countdown on screen 2, difficulty row, options row,
     * language list row, the speed bar on the stats screen and the prompt choice on screen 19.
     */
    static int cursor;
    /**
     * The language position on the options screen, the handling bar on the stats screen and a
     * cycling counter on the help screen.
     */
    static int subCursor;
    /**
     * Page index into helpPages on the help screen, or the armor bar on the stats screen.
     */
    static int selectedItem;
    /**
     * Help tab 0..2, or the firepower bar on the stats screen.
     */
    static int page;
    /**
     * Stats gauges on a 0..4096 scale, computed when screen 20 runs. The stats screen grows its
     * bars toward them and grades each one from 56 * gauge >> 12.
     */
    static int speedGauge;
    static int handlingGauge;
    static int armorGauge;
    static int firepowerGauge;
    /**
     * Command words appended by the sprite pass of paint. j counts the entries used, so the
     * entries copied in one paint must stay below 4096.
     */
    static int[] renderBuffer = new int[4096];
    /**
     * Pairs of x and y in 1/4096 pixel units, filled when screen 4 runs. Screen 5 copies the first
     * x into every pair.
     */
    static int[] menuItemPositions;
    /**
     * Press queue. pollInput(1, n) sets bit n, and pollInput(0) returns and clears all bits. Slots
     * equal the keyState bit numbers, so both masks are read the same way.
     */
    static int keyBits = 0;
    /**
     * Snapshot of keyState taken once per pass.
     */
    static int keysHeld;
    /**
     * Keys pressed since the previous pass, taken from the press queue, so a press shorter than
     * one frame still counts.
     */
    static int keysPressed;
    /**
     * Set by pollInput(3) and read-and-cleared by pollInput(2). run sets it at start and after
     * every loading pass, so the next pass skips the 100 ms wait.
     */
    static boolean fireFlag = false;
    static int frameInterval = 30;
    // length of the last frame, 4096 = one second
    static int frameTime;
    /**
     * Start time of the previous pass after its wait, in milliseconds.
     */
    static long lastFrameTime;
    /**
     * Keys that count as pressed this pass: fresh presses, or the held keys once repeatTimer runs
     * out. Lists that scroll read this instead of keysPressed.
     */
    static int keysRepeated;
    /**
     * Countdown in frameTime units: 4096 after a fresh press and 512 between repeats. Example: at
     * 409 per frame a held key first repeats on the eleventh frame, then every second frame.
     */
    static int repeatTimer;
    /**
     * Eight textures from textureFileNames, disposed in state 27.
     */
    static Texture[] textures = new Texture[8];
    static Figure[] figures = new Figure[4];
    /**
     * Twenty images from imageNames.
     */
    static Image[] images = new Image[20];
    /**
     * Option bits written by the options screen, where row n toggles bit n. Bit 0 set skips all
     * sound in restartPlayer, bit 1 flips the pitch input and bit 2 stops vibration.
     */
    static int optionFlags = 0;
    /**
     * Indexed [plane][difficulty].
     *
     * Best scores by table (cursor 0..1) and row (0..2).
     */
    static int[][] bestScores = new int[2][3];
    /**
     * Help pages, each an array of lines. loadText rebuilds them and leaving help drops them.
     * pageStarts splits the ten pages into tabs.
     */
    static String[][] helpPages;
    static int messageIndex = 0;
    // bit mask of the keys currently held down
    private static int keyState = 0;
    /**
     * Centre text of the flight screen, where a backslash starts the next line. paint clears it
     * when messageTimer reaches 0, and the end of a flight waits for it to be null.
     */
    static String message = null;
    /**
     * One MIDI player per fseFileNames entry. restartPlayer plays 0 on a gun shot, 1 on a missile
     * launch, 2 on a hit that does not kill and 3 on a kill or a failed flight.
     */
    static Player[] players = new Player[4];
    /**
     * Commands are made in load step 10 from texts. commandAction compares them by reference, and
     * run passes them in itself for soft key presses.
     */
    private static Command exitCommand;
    private static Command backCommand;
    private static Command abortCommand;
    private static Command retryCommand;
    /**
     * When true, the next paint first fills the game area black. hideNotify sets it again.
     */
    static boolean firstPaint = true;
    /**
     * Checked near the top of each pass, where run calls aeroMission.quit() and returns. paint
     * also disposes graphics3D when it sees it set.
     */
    static boolean quitRequested = false;
    /**
     * Set by showNotify and cleared by hideNotify. While it is false, run only yields and paint
     * returns at once.
     */
    static boolean active = false;

    /**
     * Help tab t shows pages pageStarts[t] to pageStarts[t + 1] - 1. Tab 1 covers pages 3 and 4,
     * and tab 2 covers 5 to 9.
     */
    static int[] pageStarts = { 0, 3, 5, 10 };
    /**
     * Bounds of the current tab. The up and down keys keep selectedItem between them.
     */
    static int pageFirst;
    static int pageLast;
    /**
     * Shared by all 3D draws in paint. Each draw sets its own affine transform first.
     */
    FigureLayout figureLayout;
    Effect3D effect;
    /**
     * Two entries, indexed by planeIndex.
     */
    static int[] lastDifficulty = new int[2];
    /**
     * Shared scratch vector. integrateStep and paint also overwrite it, so no value in it should
     * be kept across those calls.
     */
    static Vector3D tempVector = new Vector3D();
    static Vector3D deltaVec = new Vector3D();
    static Vector3D forwardVec = new Vector3D();
    static Vector3D upVec = new Vector3D();
    /**
     * Position in languageIndices, not an index into languageCodes. loadText wraps it to 0 past
     * the end.
     */
    static int language = 0;
    /**
     * True when the record store did not exist at loading step 0. It sends a new player to the
     * language list and hides the loading bar.
     */
    boolean createNewSave;
    /**
     * Open only around a read or a save. Every caller closes it and sets it back to null.
     */
    RecordStore recordStore; 
    /**
     * In-memory copy of the saved values. Each save writes its toByteArray() over record 1.
     */
    SaveData saveData;
    String storeName;
    /**
     * Index into planes, bestScores, clearedFlags and lastDifficulty. It is read from the save
     * record and set to 0 on the screens that lead to a flight.
     */
    static int planeIndex;
    /**
     * Set to 1 on screen 16. When non-zero, enemies fly 1.5 times their speed, flying enemies can
     * launch missiles and the chase camera sits 120 rather than 100 above the plane.
     */
    static int hardMode;
    /**
     * planes[planeIndex], set on screens 16 and 20.
     */
    static MissionSlot plane;
    /**
     * mapDataArray[difficulty], chosen on screen 22.
     */
    static MissionStage mission;
    /**
     * Difficulty row 0..2, which picks the mission and indexes bestScores. On 0, enemies out of
     * radar range are held at the player's height and pitch twice as fast.
     */
    static int difficulty;
    /**
     * Only planes[0] is filled, in load step 20.
     */
    static MissionSlot[] planes = new MissionSlot[2];
    /**
     * Three missions from pmmFileNames, parsed in load step 30.
     */
    static MissionStage[] mapDataArray = new MissionStage[3];
    // per shot: type, lifetime, target, damage
    static int[] shotData;
    // per shot: position, velocity
    static Vector3D[] shotVectors;
    // per effect: type, lifetime
    static int[] effectData;
    /**
     * Positions of the 16 effect slots, allocated when loading ends.
     */
    static Vector3D[] effectPositions;
    /**
     * Main menu row last chosen. Screen 5 restores the cursor to it.
     */
    static int mainMenuIndex = 0;
    /**
     * Per plane, bit d is set once difficulty d ends with a score of 70 or more.
     */
    static int[] clearedFlags = new int[2];
    /**
     * Sum of field 5 of each killed enemy. It is set to 0 when the flight fails.
     */
    static int score;
    /**
     * Outcome of the flight: 3 while still flying, 2 after hitPoints fell to 0, 1 after an
     * obstacle hit and 0 after touching the ground. Values 0..2 index failTexts.
     */
    static int flightStatus;
    /**
     * Starts at plane.armor and drops by field 3 of each enemy shot that hits.
     */
    static int hitPoints;
    /**
     * Set by a hit. The next flight paint fills the screen white once and clears it.
     */
    static boolean damaged;
    /**
     * Set to 20 when the player is destroyed. Results wait until it reaches 0, and the flare
     * blinks while it counts down.
     */
    static int deathTimer;
    /**
     * Kills of flagged enemies, compared with mission.settings[7].
     */
    static int bossKills;
    /**
     * Live player gun shots. A new shot needs fewer than 4.
     */
    static int gunShotCount;
    /**
     * Live player missiles. A launch needs 0.
     */
    static int missileCount;
    /**
     * Live enemy shots. An enemy fires only while fewer than 8 exist, so the caps 4, 1 and 8 add
     * up to the 13 shot slots.
     */
    static int enemyShotCount;
    /**
     * Passes until the next gun shot, set to 3 after each shot.
     */
    static int gunCooldown;
    /**
     * Passes until the next missile, set to 50 after each launch.
     */
    static int missileCooldown;
    /**
     * Nearest enemy inside the forward lock cone, or -1. It is rebuilt every flight pass.
     */
    static int lockedTarget;
    /**
     * Vibration length in units of 300 ms: 2 for a hit and 6 for a crash or a loss.
     */
    static int vibration;
    /**
     * 0 for the gun and 1 for missiles. The star key switches it only when the plane has both
     * weapons.
     */
    static int weaponMode;
    /**
     * Enemies left. Each kill lowers it, and the flight ends at 0.
     */
    static int remainingEnemies;
    /**
     * Milliseconds shown on the HUD clock.
     */
    static int timeLeft;
    static int messageTimer;
    static int exitCode;
    /**
     * The screen that was showing when the exit was requested.
     */
    static int returnState;
    /**
     * Loading progress, also the width in pixels of the loading bar: 0, 10, 20 and 30 for the
     * fixed steps, 40 + 5 * i before texture i, and 100 at the end.
     */
    static int loadStep = 0;
    /**
     * Set by any read failure at loading step 0 or in loadText. Step 0 then shows the error
     * screen.
     */
    static boolean loadError = false;
    /**
     * Set after results, so that screens 4 and 16 reset the camera the next time they run.
     */
    static boolean resetNeeded = false;
    /**
     * Set by abortCommand. The back command on screen 17 then retries once instead of returning to
     * the menu.
     */
    static boolean flightAborted = false;

    // Camera and Vector
    static Vector3D eyePos = new Vector3D(0, 0, 0);
    /**
     * Base look and up directions. updateView rotates them by camRot, and cameraTrans looks along
     * them from eyePos once at load.
     */
    static Vector3D cameraLook = new Vector3D(0, 0, 4096);
    static Vector3D cameraUp = new Vector3D(0, 4096, 0);
    /**
     * Rotated look and up directions from the last updateView.
     */
    static Vector3D eyeDir = new Vector3D();
    static Vector3D upDir = new Vector3D();
    /**
     * World position of the chase camera. The 3D scene is drawn relative to it, so every object
     * subtracts camPos from its own position.
     */
    static Vector3D camPos = new Vector3D();
    /**
     * Camera angles in 4096 units per turn: x pitch, y heading, z roll. In menus they drive the
     * orbit, and in flight updateCamera follows the plane with them.
     */
    static Vector3D camRot = new Vector3D();
    static Vector3D scratchE = new Vector3D();
    static Vector3D scratchF = new Vector3D();
    /**
     * World position of the player's plane. In menus it is the orbit point around the origin.
     */
    static Vector3D playerPosition = new Vector3D();
    /**
     * Position before this pass's move, so that the obstacle test covers the whole step.
     */
    static Vector3D lastPosition = new Vector3D();
    /**
     * Plane angles: x pitch, y heading and z roll, read back with lookupTrig after each turn.
     */
    static Vector3D playerAngles = new Vector3D();
    /**
     * World displacement of the plane this pass. updateVertices moves the particles by its
     * opposite, and gun shots inherit it.
     */
    static Vector3D velocity = new Vector3D();
    /**
     * Current speed, shown as three digits. The plane moves speed * 6 units per pass.
     */
    static int speed = 0;
    /**
     * Index 0..3 into plane.speeds, set by keys 0..3. At 0 there is no thrust.
     */
    static int throttle = 0;
    /**
     * Stall fall rate, positive while the plane sinks with no throttle.
     */
    static int fallSpeed = 0;
    /**
     * Fixed view from eyePos along cameraLook, built once and used only for the screen-space
     * background quad.
     */
    static AffineTrans cameraTrans = new AffineTrans();
    /**
     * View built from camRot by updateView. paint multiplies it onto every object transform.
     */
    static AffineTrans viewTrans = new AffineTrans();
    /**
     * Model transform of the player's plane, from updateModelTrans.
     */
    static AffineTrans cockpitTrans = new AffineTrans();
    static AffineTrans lightTrans = new AffineTrans();
    /**
     * Scratch vectors. run stores turn input in them, and updateCamera and isNearSegment overwrite
     * them.
     */
    static Vector3D cameraForward = new Vector3D();
    static Vector3D cameraRight = new Vector3D();
    static Vector3D upAxis = new Vector3D();
    /**
     * Scratch for rotateTransX, rotateTransY and rotateTransZ.
     */
    static AffineTrans rotationTrans = new AffineTrans();
    /**
     * updateGround uses its rotation for the background corners, then paint rebuilds it as the
     * ground model's transform.
     */
    static AffineTrans groundTrans = new AffineTrans();
    static AffineTrans camTrans = new AffineTrans();
    static AffineTrans playerTrans = new AffineTrans();
    /**
     * Scratch transform used by both run and paint.
     */
    static AffineTrans workTrans = new AffineTrans();
    static AffineTrans enemyTrans = new AffineTrans();
    /**
     * Sixteen entries, each an index into gridVectors, so every value must stay within 0 to 8.
     *
     * Four gridVectors indices per ground sub-quad. For example, 0,4,8,7 is the quad at corner
     * 0.
     */
    static final int[] gridCornerIndices = {0, 4, 8, 7, 7, 8, 6, 3, 4, 1, 5, 8, 8, 5, 2, 6};
    /**
     * Corners of the background quad at ±164 in x and y, set when loading ends.
     */
    static Vector3D[] quadCorners = new Vector3D[4];
    /**
     * Entries 0..3 are the rotated corners and 4..8 the points updateGround interpolates between
     * them.
     */
    static Vector3D[] gridVectors = new Vector3D[9];
    /**
     * Main menu labels from texts. Five of the six slots are used.
     */
    String[] menuItems;
    Light light;

    // Primitive command and vertex data for rendering
    static int[] batchCommand = {-33554431, -2046820352, 67383296, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Integer.MIN_VALUE};
    /**
     * Three header words, 32 particle positions of three words at 3..98, then the footer from 99.
     * Entry 101 is rewritten with -camRot.z on each update.
     */
    static int[] particleCommands = new int[108];
    /**
     * Copied to the start of particleCommands when loading ends.
     */
    static int[] commandHeader = {-33554431, -2046820351, 85987392};
    /**
     * The first eight values repeat as each group of skyTexCoords. The array ends in
     * Integer.MIN_VALUE, as batchCommand does.
     */
    static int[] commandFooter = {2400, 2400, 0, 0, 0, 63, 63, 0, Integer.MIN_VALUE};
    /**
     * Entries 5 to 12 equal shotSpriteTexCoords, so a change to one array needs the same change in the
     * other.
     *
     * The per-primitive entries share one layout: 2..4 hold the position relative to the camera,
     * 5..6 the size, 8 the left texture edge and 10 the right edge.
     */
    static int[] shotSpriteEntry = {-2046820349, 83955776, 0, 0, 0, 600, 600, 0, 0, 0, 63, 63, 0};
    /**
     * The last value equals the only entry of shotLineColors.
     *
     * Indices 1..6 hold the line's two end points relative to the camera.
     */
    static int[] shotLineEntry = {33620992, 0, 0, 0, 0, 0, 0, 16776960};
    /**
     * Entries 5 to 12 equal effectTexCoords, so keep the two arrays in step.
     */
    static int[] effectEntry = {-2046820350, 83955776, 0, 0, 0, 3000, 3000, 0, 0, 0, 63, 63, 0};
    /**
     * Same layout as effectEntry. Its texture range starts at 64, as flareTexCoords does.
     */
    static int[] flareEntry = {-2046820350, 83955776, 0, 0, 0, 240, 240, 0, 64, 0, 127, 63, 3};
    /**
     * Sixteen points of x, y, z. updateGround writes x and y, and z stays 0. They are drawn as 4
     * quads.
     */
    static int[] backgroundVertices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] backgroundNormals = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Eight coordinates per background quad, written by setUvQuad.
     */
    static int[] backgroundTexCoords = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] backgroundColors = new int[0];
    /**
     * The 32 particle points, copied from particleCommands by updateVertices.
     */
    static int[] skyVertices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] skyNormals = new int[0];
    /**
     * Thirty-two copies of one eight-value group, the same as the first eight values of
     * commandFooter. Changing one group leaves it out of step with the rest.
     */
    static int[] skyTexCoords = {2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0,
            2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400,
            0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63,
            63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400,
            2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0,
            0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63,
            0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400,
            2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0,
            0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63,
            0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0};
    static int[] skyColors = new int[0];
    /**
     * One position, rewritten before each shot sprite is rendered.
     */
    static int[] shotSpriteVertices = {0, 0, 0};
    static int[] shotSpriteNormals = new int[0];
    static int[] shotSpriteTexCoords = {600, 600, 0, 0, 0, 63, 63, 0};
    static int[] shotSpriteColors = new int[0];
    /**
     * Start and end point of one shot line.
     */
    static int[] shotLineVertices = {0, 0, 0, 0, 0, 0};
    static int[] shotLineNormals = new int[0];
    static int[] shotLineTexCoords = new int[0];
    static int[] shotLineColors = {16776960};
    /**
     * Chosen per effect type in paint. Types 2 and 3 use a different value than types 0 and 1.
     */
    static int effectCommand = 83890240;
    static int[] effectVertices = {0, 0, 0};
    static int[] effectNormals = new int[0];
    static int[] effectTexCoords = {3000, 3000, 0, 0, 0, 63, 63, 0};
    static int[] effectColors = new int[0];
    static int[] flareVertices = {0, 0, 0};
    static int[] flareNormals = new int[0];
    static int[] flareTexCoords = {240, 240, 0, 64, 0, 127, 63, 0};
    static int[] flareColors = new int[0];
    /**
     * activeTextures[0] is used for the background quad, [1] the sky, [2] effects and the flare, and [3]
     * shots.
     */
    static Texture[] activeTextures = new Texture[4];
   /**
    * [k][k2] is the arctangent of k / k2 in 4096 units per turn, so [1][0] is a quarter turn.
    * 32 rows of 32 entries, so both indexes must be 0 to 31. Row 0 is all zero. Rows 1 to 31 start
    * at 1024 and fall as the column grows, and [i][i] is 512 for i of 1 or more, e.g. [3][3] =
    * 512.
    */
   public static int[][] atanTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                                       {1024, 512, 302, 210, 160, 129, 108, 93, 81, 72, 65, 59, 54, 50, 46, 43, 41, 38, 36, 34, 33, 31, 30, 28, 27, 26, 25, 24, 23, 22, 22, 21},
                                                       {1024, 722, 512, 383, 302, 248, 210, 181, 160, 143, 129, 117, 108, 100, 93, 86, 81, 76, 72, 68, 65, 62, 59, 57, 54, 52, 50, 48, 46, 45, 43, 42},
                                                       {1024, 814, 641, 512, 419, 352, 302, 264, 234, 210, 190, 174, 160, 148, 138, 129, 121, 114, 108, 102, 97, 93, 88, 85, 81, 78, 75, 72, 70, 67, 65, 63},
                                                       {1024, 864, 722, 605, 512, 440, 383, 338, 302, 273, 248, 227, 210, 195, 181, 170, 160, 151, 143, 135, 129, 123, 117, 112, 108, 103, 100, 96, 93, 89, 86, 84},
                                                       {1024, 895, 776, 672, 584, 512, 453, 404, 364, 331, 302, 278, 257, 239, 224, 210, 197, 186, 177, 168, 160, 152, 146, 140, 134, 129, 124, 119, 115, 111, 108, 104},
                                                       {1024, 916, 814, 722, 641, 571, 512, 462, 419, 383, 352, 326, 302, 282, 264, 248, 234, 221, 210, 199, 190, 181, 174, 166, 160, 154, 148, 143, 138, 133, 129, 125},
                                                       {1024, 931, 843, 760, 686, 620, 562, 512, 469, 431, 398, 369, 344, 322, 302, 285, 269, 255, 242, 230, 219, 210, 201, 193, 185, 178, 171, 165, 160, 154, 149, 145},
                                                       {1024, 943, 864, 790, 722, 660, 605, 555, 512, 474, 440, 410, 383, 360, 338, 319, 302, 287, 273, 260, 248, 237, 227, 218, 210, 202, 195, 188, 181, 175, 170, 165},
                                                       {1024, 952, 881, 814, 751, 693, 641, 593, 550, 512, 478, 447, 419, 395, 372, 352, 334, 317, 302, 288, 276, 264, 253, 243, 234, 225, 217, 210, 203, 196, 190, 184},
                                                       {1024, 959, 895, 834, 776, 722, 672, 626, 584, 546, 512, 481, 453, 427, 404, 383, 364, 347, 331, 316, 302, 290, 278, 267, 257, 248, 239, 231, 224, 216, 210, 203},
                                                       {1024, 965, 907, 850, 797, 746, 698, 655, 614, 577, 543, 512, 484, 458, 434, 412, 393, 374, 358, 342, 328, 315, 302, 291, 280, 270, 261, 252, 244, 236, 229, 222},
                                                       {1024, 970, 916, 864, 814, 767, 722, 680, 641, 605, 571, 540, 512, 486, 462, 440, 419, 401, 383, 367, 352, 338, 326, 313, 302, 292, 282, 273, 264, 256, 248, 241},
                                                       {1024, 974, 924, 876, 829, 785, 742, 702, 664, 629, 597, 566, 538, 512, 488, 466, 445, 426, 408, 391, 376, 361, 348, 335, 324, 313, 302, 293, 283, 275, 267, 259},
                                                       {1024, 978, 931, 886, 843, 800, 760, 722, 686, 652, 620, 590, 562, 536, 512, 490, 469, 449, 431, 414, 398, 383, 369, 356, 344, 333, 322, 312, 302, 293, 285, 277},
                                                       {1024, 981, 938, 895, 854, 814, 776, 739, 705, 672, 641, 612, 584, 558, 534, 512, 491, 471, 453, 436, 419, 404, 390, 377, 364, 352, 341, 331, 321, 311, 302, 294},
                                                       {1024, 983, 943, 903, 864, 827, 790, 755, 722, 690, 660, 631, 605, 579, 555, 533, 512, 492, 474, 456, 440, 424, 410, 396, 383, 371, 360, 349, 338, 329, 319, 311},
                                                       {1024, 986, 948, 910, 873, 838, 803, 769, 737, 707, 677, 650, 623, 598, 575, 553, 532, 512, 493, 476, 459, 444, 429, 415, 402, 389, 377, 366, 356, 346, 336, 327},
                                                       {1024, 988, 952, 916, 881, 847, 814, 782, 751, 722, 693, 666, 641, 616, 593, 571, 550, 531, 512, 494, 478, 462, 447, 433, 419, 407, 395, 383, 372, 362, 352, 343},
                                                       {1024, 990, 956, 922, 889, 856, 825, 794, 764, 736, 708, 682, 657, 633, 610, 588, 568, 548, 530, 512, 495, 479, 464, 450, 437, 424, 411, 400, 389, 378, 368, 358},
                                                       {1024, 991, 959, 927, 895, 864, 834, 805, 776, 748, 722, 696, 672, 648, 626, 605, 584, 565, 546, 529, 512, 496, 481, 467, 453, 440, 427, 416, 404, 394, 383, 374},
                                                       {1024, 993, 962, 931, 901, 872, 843, 814, 787, 760, 734, 709, 686, 663, 641, 620, 600, 580, 562, 545, 528, 512, 497, 482, 469, 455, 443, 431, 419, 409, 398, 388},
                                                       {1024, 994, 965, 936, 907, 878, 850, 823, 797, 771, 746, 722, 698, 676, 655, 634, 614, 595, 577, 560, 543, 527, 512, 498, 484, 470, 458, 446, 434, 423, 412, 402},
                                                       {1024, 996, 967, 939, 912, 884, 858, 831, 806, 781, 757, 733, 711, 689, 668, 647, 628, 609, 591, 574, 557, 542, 526, 512, 498, 485, 472, 460, 448, 437, 426, 416},
                                                       {1024, 997, 970, 943, 916, 890, 864, 839, 814, 790, 767, 744, 722, 700, 680, 660, 641, 622, 605, 587, 571, 555, 540, 526, 512, 499, 486, 474, 462, 451, 440, 429},
                                                       {1024, 998, 972, 946, 921, 895, 870, 846, 822, 799, 776, 754, 732, 711, 691, 672, 653, 635, 617, 600, 584, 569, 554, 539, 525, 512, 499, 487, 475, 464, 453, 442},
                                                       {1024, 999, 974, 949, 924, 900, 876, 853, 829, 807, 785, 763, 742, 722, 702, 683, 664, 647, 629, 613, 597, 581, 566, 552, 538, 525, 512, 500, 488, 476, 466, 455},
                                                       {1024, 1000, 976, 952, 928, 905, 881, 859, 836, 814, 793, 772, 751, 731, 712, 693, 675, 658, 641, 624, 608, 593, 578, 564, 550, 537, 524, 512, 500, 489, 478, 467},
                                                       {1024, 1001, 978, 954, 931, 909, 886, 864, 843, 821, 800, 780, 760, 741, 722, 703, 686, 668, 652, 635, 620, 605, 590, 576, 562, 549, 536, 524, 512, 501, 490, 479},
                                                       {1024, 1002, 979, 957, 935, 913, 891, 870, 849, 828, 808, 788, 768, 749, 731, 713, 695, 678, 662, 646, 630, 615, 601, 587, 573, 560, 548, 535, 523, 512, 501, 490},
                                                       {1024, 1002, 981, 959, 938, 916, 895, 875, 854, 834, 814, 795, 776, 757, 739, 722, 705, 688, 672, 656, 641, 626, 612, 598, 584, 571, 558, 546, 534, 523, 512, 501},
                                                       {1024, 1003, 982, 961, 940, 920, 899, 879, 859, 840, 821, 802, 783, 765, 747, 730, 713, 697, 681, 666, 650, 636, 622, 608, 595, 582, 569, 557, 545, 534, 523, 512}};
   /**
    * The thread running run(), started by the constructor.
    */
   Thread gameThread;
   /**
    * Everything is drawn into this 176x220 image first and then copied to the canvas.
    */
   Image backBuffer;
   /**
    * Replaced with a new instance whenever a 3D draw throws.
    */
   Graphics3D graphics3D;
   Graphics backGraphics;

   /**
    * Creates the drawing objects, the fixed 176x220 back buffer and the command listener, stores
    * the MIDlet in the static aeroMission, and starts gameThread so that run() begins loading.
    */
   public MissionCanvas(final AeroMission3D mission) {
      this.figureLayout = new FigureLayout();
      this.effect = new Effect3D();
      this.createNewSave = true;
      this.recordStore = null;
      this.saveData = null;
      this.storeName = "gameDB";
      this.menuItems = new String[6];
      this.light = new Light();
      this.gameThread = null;
      this.backBuffer = Image.createImage(176, 220);
      this.graphics3D = new Graphics3D();
      this.backGraphics = this.backBuffer.getGraphics();
      // The field is static, so a second canvas replaces the reference used by every instance.
      aeroMission = mission;
      this.setCommandListener(this);
      this.setFullScreenMode(fullScreenMode);
      // run() starts on its own thread and may run before the constructor returns.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Handles the four commands, whether they come from the system or from run, which passes them
    * in for soft key presses. It only sets fields and state, and run acts on the new state in its
    * next pass.
    */
   public void commandAction(final Command command, final Displayable displayable) {
      if (command == exitCommand) {
         // The screen being left is kept in returnState before switching to screen 27.
         exitCode = 1;
         returnState = state;
         state = 27;
      } else if (command == backCommand) {
         // Screens 9, 11, 13, 15 and 23 return to the main menu after their own cleanup. Of the
         // other screens only 17 and 21 react, and the rest ignore back.
         if (state != 9 && state != 11 && state != 23 && state != 15 && state != 13) {
            if (state == 21) {
               // resetVectors undoes the stats screen's manual model rotation before the menu.
               resetVectors();
               state = 4;
            } else if (state == 17) {
               if (flightAborted) {
                  flightAborted = false;
                  // Re-dispatches as retryCommand while screen is still 17, so the retry branch
                  // runs its clearedFlags test. flightAborted is cleared first so this path runs
                  // only once per abortCommand.
                  this.commandAction(retryCommand, this);
               } else {
                  state = 4;
               }
            }
         } else {
            if (state == 11) {
               // Leaving options saves the option bits. A missing store makes openRecordStore
               // throw, and the save is skipped.
               this.saveData.setOptions(optionFlags);

               try {
                  this.recordStore = RecordStore.openRecordStore(this.storeName, false);
                  this.saveRecord(this.saveData);
               } catch (Exception e) {
               } finally {
                  try {
                     if (this.recordStore != null) {
                        this.recordStore.closeRecordStore();
                     }
                  } catch (Exception e) {
                  }

                  this.recordStore = null;
               }
            } else if (state == 23) {
               // Flight left with back: the camera and angles are reset for the menu orbit.
               resetVectors();
            } else if (state == 13) {
               // Help strings are dropped. Screen 12 rebuilds them through loadText.
               helpPages = null;
            } else if (state == 15) {
            }

            state = 4;
         }
      } else if (command == abortCommand) {
         resetVectors();
         // While flightAborted is set, a later backCommand on screen 17 runs the retry path instead
         // of going to screen 4.
         flightAborted = true;
         // Returns to the difficulty screen, which state 16 sets up again.
         state = 16;
      } else if (command == retryCommand) {
         if (state == 15) {
            // On screen 15, retry only selects plane 0.
            planeIndex = 0;
         } else if (state == 17 && clearedFlags[planeIndex] >= cursor) {
            lastDifficulty[planeIndex] = cursor;
            difficulty = cursor;
            state = 22;
         }
      }

   }

   /**
    * Called when the canvas is shown. The held-key mask is cleared so no key stays down across a
    * hide. Posting slot -1 sets bit 31 of keyBits, which matches none of run's masks but makes the
    * next keysPressed non-zero, so the title screen takes it as a key.
    */
   protected void showNotify() {
      keyState = 0;
      pollInput(1, -1);
      active = true;
   }

   /**
    * Called when the canvas is hidden. run and paint stop their work, and the next paint clears
    * the game area first.
    */
   protected void hideNotify() {
      firstPaint = true;
      active = false;
   }

   /**
    * Turns a key code into a keyState bit and queues the same slot. Codes below zero go through
    * getGameAction for the arrows and fire, plus the raw codes -6, -7 and -11. Other codes go
    * through the digit and star constants. A key that matches nothing posts slot -1.
    */
   protected void keyPressed(final int keyCode) {
      int pollSlot = -1;
      this.bannerDrawn = true;
      if (keyCode == 0) {
         return;
      }

      int gameAction = 0;

      try {
         // getGameAction throws IllegalArgumentException for codes the device does not know. The
         // action then stays 0, and only raw codes can match.
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // Several tests can match one code. keyState gets every matching bit, but pollSlot keeps
      // only the last, so the queue records one slot per press.
      if (keyCode < 0) {
         if (gameAction == UP) {
            keyState |= 1;
            pollSlot = 0;
         }

         if (gameAction == DOWN) {
            keyState |= 2;
            pollSlot = 1;
         }

         if (gameAction == LEFT) {
            keyState |= 4;
            pollSlot = 2;
         }

         if (gameAction == RIGHT) {
            keyState |= 8;
            pollSlot = 3;
         }

         if (gameAction == FIRE) {
            keyState |= 65536;
            pollSlot = 16;
         }

         if (keyCode == -6) {
            keyState |= 262144;
            pollSlot = 18;
         }

         if (keyCode == -7) {
            keyState |= 524288;
            pollSlot = 19;
         }

         if (keyCode == -11) {
            keyState |= 1048576;
            pollSlot = 20;
         }
      } else {
         // Digits 0..9 set bits 6..15 and star sets bit 17. run tests them together with the
         // arrows through combined masks, e.g. 16386 is key 8 or down.
         if (keyCode == KEY_NUM0) {
            keyState |= 64;
            pollSlot = 6;
         }

         if (keyCode == KEY_NUM1) {
            keyState |= 128;
            pollSlot = 7;
         }

         if (keyCode == KEY_NUM2) {
            keyState |= 256;
            pollSlot = 8;
         }

         if (keyCode == KEY_NUM3) {
            keyState |= 512;
            pollSlot = 9;
         }

         if (keyCode == KEY_NUM4) {
            keyState |= 1024;
            pollSlot = 10;
         }

         if (keyCode == KEY_NUM5) {
            keyState |= 2048;
            pollSlot = 11;
         }

         if (keyCode == KEY_NUM6) {
            keyState |= 4096;
            pollSlot = 12;
         }

         if (keyCode == KEY_NUM7) {
            keyState |= 8192;
            pollSlot = 13;
         }

         if (keyCode == KEY_NUM8) {
            keyState |= 16384;
            pollSlot = 14;
         }

         if (keyCode == KEY_NUM9) {
            keyState |= 32768;
            pollSlot = 15;
         }

         if (keyCode == KEY_STAR) {
            keyState |= 131072;
            pollSlot = 17;
         }
      }

      // Queues the press for the next pass. An unmatched key posts -1, which sets bit 31.
      pollInput(1, pollSlot);
   }

   /**
    * Clears the bits the matching press set. The press queue keeps its entry, so a press and
    * release within one frame still counts once.
    */
   protected void keyReleased(final int keyCode) {
      if (keyCode == 0) {
         return;
      }

      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // Clears the bit that the press set, so a release whose press came before showNotify zeroed
      // the mask leaves it clear. Release never calls pollInput.
      if (keyCode < 0) {
         if (gameAction == UP) {
            keyState &= ~1;
         }

         if (gameAction == DOWN) {
            keyState &= ~2;
         }

         if (gameAction == LEFT) {
            keyState &= ~4;
         }

         if (gameAction == RIGHT) {
            keyState &= ~8;
         }

         if (gameAction == FIRE) {
            keyState &= ~65536;
         }

         if (keyCode == -6) {
            keyState &= ~262144;
         }

         if (keyCode == -7) {
            keyState &= ~524288;
         }

         if (keyCode == -11) {
            keyState &= ~1048576;
         }
      } else {
         if (keyCode == KEY_NUM0) {
            keyState &= ~64;
         }

         if (keyCode == KEY_NUM1) {
            keyState &= ~128;
         }

         if (keyCode == KEY_NUM2) {
            keyState &= ~256;
         }

         if (keyCode == KEY_NUM3) {
            keyState &= ~512;
         }

         if (keyCode == KEY_NUM4) {
            keyState &= ~1024;
         }

         if (keyCode == KEY_NUM5) {
            keyState &= ~2048;
         }

         if (keyCode == KEY_NUM6) {
            keyState &= ~4096;
         }

         if (keyCode == KEY_NUM7) {
            keyState &= ~8192;
         }

         if (keyCode == KEY_NUM8) {
            keyState &= ~16384;
         }

         if (keyCode == KEY_NUM9) {
            keyState &= ~32768;
         }

         if (keyCode == KEY_STAR) {
            keyState &= ~131072;
         }
      }

   }

    /**
     * Runs the game until quit. It sets layout, fonts and line heights, then loops. Each pass
     * waits until at least 100 ms have passed unless fireFlag is set, runs the one-time setup of
     * the current state, reads the press queue and key repeat, steps the menu orbit or the flight
     * simulation, and handles input for the current screen. It repaints only if the state did not
     * change during the pass, and returns once quitRequested is seen.
     */
    public void run() {
        // Centres the fixed 176x220 area. Both values are 0 when the canvas has exactly that size.
        xBase = getWidth() - 176 >> 1;
        yBase = getHeight() - 220 >> 1;
        marginX = 4;
        marginY = 4;
        contentTop = 32;
        menuY = 68 + marginY;
        smallPlainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumPlainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largePlainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Line heights are set by hand instead of being read from the fonts.
        smallPlainHeight = 17;
        mediumPlainHeight = 17;
        largePlainHeight = 21;
        smallBoldHeight = 17;
        mediumBoldHeight = 17;
        largeBoldHeight = 21;
        loadStep = 0;
        state = 0;
        repaint();
        // Drops queued keys and sets fireFlag, so the first pass runs without waiting.
        pollInput(0, 0);
        pollInput(3, 0);
        while (true) {
            // Yields in a loop while hidden. No timing advances, so the first frame after the
            // canvas returns gets a long frameTime.
            if (!active) {
                Thread.yield();
                continue;
            }
            if (previousState != state) {
                previousState = state;
            }
            long now = System.currentTimeMillis();
            Thread.yield();
            // The loop waits only when pollInput(2, 0) does not return 1.
            if (pollInput(2, 0) != 1) {
                // wait until at least 100 ms have passed since the last frame
                while (true) {
                    // Example: 250 ms since the last frame gives 250 * 4096 / 1000 = 1024. A clock
                    // that ran backward counts as 409, about a tenth of a second.
                    long elapsed = now - lastFrameTime;
                    if (elapsed < 0L) {
                        frameTime = 409;
                        break;
                    }
                    if (elapsed >= 100L) {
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
            // Taken after the wait, so the next frame measures from here.
            lastFrameTime = now;
            // Setup after loading: the menu background, a reset camera and a 20-pass countdown for
            // screen 2.
            if (state == 1) {
                frameInterval = 10;
                activeTextures[0] = textures[4];
                resetVectors();
                cursor = 20;
                state = 2;
            } else if (state == 4) {
                frameInterval = 30;
                activeTextures[0] = textures[4];
                if (resetNeeded) {
                    resetVectors();
                    resetNeeded = false;
                }
                menuItemPositions = new int[12];
                for (int i = 0; i < 12; i += 2) {
                    menuItemPositions[i] = (176 + xBase) * 4096;
                }
                // Example: with largePlainHeight 21 the first row is at (220 - 156) >> 1 = 32, and
                // each next row is 27 lower.
                int y = 220 - (largePlainHeight * 6 + 30) >> 1;
                for (int i = 1; i < 12; i += 2) {
                    menuItemPositions[i] = y * 4096;
                    y += largePlainHeight + 6;
                }
                // -1 highlights no row. Screen 5 then restores mainMenuIndex.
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
                // Best scores screen. cursor selects the bestScores table by plane.
                cursor = planeIndex;
                state = 9;
            } else if (state == 10) {
                // The options screen starts on row 0 with the saved language in subCursor.
                cursor = 0;
                subCursor = saveData.getLanguage();
                state = 11;
            } else if (state == 12) {
                // Help starts on tab 0, pages 0..2. loadText runs after state is set and rebuilds
                // helpPages in the current language.
                frameInterval = 15;
                cursor = 0;
                subCursor = 0;
                selectedItem = 0;
                page = 0;
                pageFirst = 0;
                pageLast = pageStarts[1] - 1;
                state = 13;
                loadText(language);
            } else if (state == 14) {
                activeTextures[0] = textures[4];
                frameInterval = 30;
                cursor = planeIndex;
                state = 15;
            } else if (state == 20) {
                // Stats screen setup. Each gauge clamps a plane value to a range and scales it to
                // 0..4096. Example: armor 150 gives 50, then 50 * 4096 / 100 = 2048.
                planeIndex = 0;
                frameInterval = 10;
                activeTextures[0] = textures[4];
                plane = planes[planeIndex];
                // page, selectedItem, cursor and subCursor are reused as the four bar lengths,
                // which grow from 0 on screen 21.
                page = 0;
                selectedItem = 0;
                subCursor = 0;
                cursor = 0;
                armorGauge = plane.armor - 100;
                if (armorGauge < 0) {
                    armorGauge = 0;
                }
                if (armorGauge > 100) {
                    armorGauge = 100;
                }
                armorGauge = armorGauge * 4096 / 100;
                // Missile damage counts half. Example: gun 10 and missile 20 give 20, then 20 *
                // 4096 / 35 = 2340.
                firepowerGauge = plane.gunDamage + plane.missileDamage / 2;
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
                // Sum of the pitch and roll turn rates above 200.
                handlingGauge = plane.turnRates[0] + plane.turnRates[2] - 200;
                if (handlingGauge < 0) {
                    handlingGauge = 0;
                }
                if (handlingGauge > 100) {
                    handlingGauge = 100;
                }
                handlingGauge = handlingGauge * 4096 / 100;
                resetVectors();
                state = 21;
            } else if (state == 16) {
                // Difficulty screen. cursor starts on the row last chosen for this plane.
                activeTextures[0] = textures[4];
                if (resetNeeded) {
                    resetVectors();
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
                // Mission start. It saves the chosen plane, then resets score, camera, player
                // state, shots, effects and every enemy record from the mission data.
                frameInterval = 10;
                mission = mapDataArray[difficulty];
                activeTextures[0] = textures[4];
                saveData.setPlane(planeIndex);
                try {
                    recordStore = RecordStore.openRecordStore(storeName, false);
                    saveRecord(saveData);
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
                // The flight starts in status 3.
                flightStatus = 3;
                camRot.x = 0;
                camRot.y = 0;
                camRot.z = 0;
                throttle = 0;
                speed = 0;
                playerPosition.x = mission.startPosition.x;
                playerPosition.y = mission.startPosition.y;
                playerPosition.z = mission.startPosition.z;
                playerAngles.x = mission.startAngles.x;
                playerAngles.y = mission.startAngles.y;
                playerAngles.z = mission.startAngles.z;
                camPos.x = playerPosition.x;
                camPos.y = playerPosition.y;
                // The camera starts 1300 units behind the plane along z.
                camPos.z = playerPosition.z - 1300;
                hitPoints = plane.armor;
                damaged = false;
                deathTimer = 0;
                bossKills = 0;
                // Message slots 0..5 are filled from texts on every start, so mission message
                // indices refer to these localised strings.
                mission.messages[0] = texts[65];
                mission.messages[1] = texts[3];
                mission.messages[2] = texts[32];
                mission.messages[3] = texts[69];
                mission.messages[4] = texts[49];
                mission.messages[5] = texts[0];
                // Lifetime 0 marks a free shot slot, and all 13 slots are freed here.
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
                // Planes with bit 1 in weaponFlags start in missile mode.
                if ((plane.weaponFlags & 2) != 0) {
                    weaponMode = 1;
                } else {
                    weaponMode = 0;
                }
                remainingEnemies = mission.enemyCount;
                for (int i = 0; i < 16; i++) {
                    effectData[i * 2 + 1] = 0;
                }
                // Each enemy owns 28 ints in mission.enemies and two vectors in
                // mission.enemyVectors: position, then a 4096-length forward vector. Fields 0–2
                // hold the spawn position. Fields 3 and 4 hold the starting pitch and yaw, field 6
                // the kind, field 8 the starting hit points and field 19 the current ones. Fields
                // 21–23 hold pitch, yaw and roll, and field 20 the fire cooldown.
                for (int n = 0; n < mission.enemyCount; n++) {
                    if (mission.enemies[n * 28 + 1] >= 0) {
                        mission.enemyVectors[n * 2 + 0].x = mission.enemies[n * 28 + 0];
                        mission.enemyVectors[n * 2 + 0].y = mission.enemies[n * 28 + 1];
                        mission.enemyVectors[n * 2 + 0].z = mission.enemies[n * 28 + 2];
                    } else {
                        // random spawn around the player
                        tempVector.x = 0;
                        tempVector.y = 0;
                        // The spawn distance is 0..|field 0| - 1 from the player along a random
                        // heading. Only kind 1 also gets a random pitch.
                        tempVector.z = Math.abs(random.nextInt() % mission.enemies[n * 28 + 0]);
                        workTrans.setIdentity();
                        if (mission.enemies[n * 28 + 6] == 1) {
                            rotateTransX(workTrans, Math.abs(random.nextInt() % 4096));
                        }
                        rotateTransY(workTrans, Math.abs(random.nextInt() % 4096));
                        tempVector = workTrans.transform(tempVector);
                        mission.enemyVectors[n * 2 + 0].x = tempVector.x + playerPosition.x;
                        // Other kinds, and offsets below the player, get a y offset of 0, so they
                        // start at the player's altitude.
                        if (tempVector.y < 0 || mission.enemies[n * 28 + 6] != 1) {
                            tempVector.y = 0;
                        }
                        mission.enemyVectors[n * 2 + 0].y = tempVector.y + playerPosition.y;
                        mission.enemyVectors[n * 2 + 0].z = tempVector.z + playerPosition.z;
                    }
                    int dx = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                    int dy = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                    int dz = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                    // Squared distance kept in a long. A negative result counts as the largest
                    // distance.
                    mission.enemyDistances[n] = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (mission.enemyDistances[n] < 0L) {
                        mission.enemyDistances[n] = Long.MAX_VALUE;
                    }
                    if (mission.enemies[n * 28 + 6] == 1) {
                        // Both kinds start with the pitch and heading from fields 3 and 4.
                        mission.enemies[n * 28 + 21] = mission.enemies[n * 28 + 3];
                        mission.enemies[n * 28 + 22] = mission.enemies[n * 28 + 4];
                        mission.enemies[n * 28 + 23] = 0;
                        tempVector.x = 0;
                        tempVector.y = 0;
                        tempVector.z = 4096;
                        workTrans.setIdentity();
                        rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                        rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                        tempVector = workTrans.transform(tempVector);
                    } else {
                        mission.enemies[n * 28 + 21] = mission.enemies[n * 28 + 3];
                        mission.enemies[n * 28 + 22] = mission.enemies[n * 28 + 4];
                    }
                    // Per-pass limits from field 7: roll by 4 times it and pitch by 3 times it.
                    // Example: field 7 of 10 allows 40 of roll and 30 of pitch per pass.
                    mission.enemies[n * 28 + 13] = mission.enemies[n * 28 + 7] * 4;
                    mission.enemies[n * 28 + 14] = mission.enemies[n * 28 + 7] * 3;
                    // Clears the fire cooldown, the smoke counter and the flag bits, and fills
                    // current hit points from field 8.
                    mission.enemies[n * 28 + 20] = 0;
                    mission.enemies[n * 28 + 26] = 0;
                    mission.enemies[n * 28 + 19] = mission.enemies[n * 28 + 8];
                    mission.enemies[n * 28 + 24] = 0;
                    // Field 18 is the status: 0 waiting, 1 chasing, 2 levelling for a loop, 3
                    // looping, 4 falling after a kill, 5 out of play. The first
                    // mission.initialEnemies start active; the rest wait until kills bring them in.
                    if (n < mission.initialEnemies) {
                        mission.enemies[n * 28 + 18] = 1;
                    } else {
                        mission.enemies[n * 28 + 18] = 0;
                    }
                }
                // Example: settings[0] of 60 gives 60000.
                timeLeft = mission.settings[0] * 1000;
                message = null;
                messageTimer = 0;
                // mission.settings[5] is a message index, or negative for none. The message shows
                // for 20 frames.
                if (mission.settings[5] >= 0) {
                    message = mission.messages[mission.settings[5]];
                    messageTimer = 20;
                }
                // An airborne start gets its speed at once, throttle 1 on difficulty 0 and 2
                // otherwise, without the acceleration ramp.
                if (playerPosition.y > 100) {
                    if (difficulty == 0) {
                        throttle = 1;
                    } else {
                        throttle = 2;
                    }
                    speed = plane.speeds[throttle];
                }
                // Places the camera before the first flight paint.
                updateCamera();
                state = 23;
            } else if (state == 18) {
                // cursor selects the prompt that screen 19 shows.
                if (clearedFlags[planeIndex] >= 8) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
                state = 19;
            }
            // Drains the press queue once per pass.
            keysPressed = pollInput(0, 0);
            keysHeld = keyState;
            // key repeat: fresh presses count at once, held keys repeat after a delay
            if ((keysRepeated = keysPressed) != 0) {
                repeatTimer = 4096;
            } else if ((repeatTimer -= frameTime) <= 0) {
                keysRepeated = keysHeld;
                repeatTimer = 512;
            }
            // If the handling below changes state, the repaint at the end is skipped, and the next
            // pass runs the new state's setup first.
            int stateBefore = state;
            // Quits before any more work. run returns and the thread ends.
            if (quitRequested) {
                quitRequested = false;
                aeroMission.quit();
                return;
            }
            // Outside flight the backdrop orbits: the player position becomes a point 1300 units
            // out, rotated by camRot.
            if (state != 23 && state != 24) {
                if (state == 2 || state == 3 || state == 21 || state == 4 || state == 5 || state == 6 || state == 7
                        || state == 14 || state == 15 || state == 16 || state == 17 || state == 12 || state == 13
                        || state == 10 || state == 11 || state == 8 || state == 9) {
                    playerPosition.x = 0;
                    playerPosition.y = 0;
                    playerPosition.z = 1300;
                    playerTrans.setIdentity();
                    rotateTransZ(playerTrans, camRot.z);
                    rotateTransX(playerTrans, camRot.x);
                    rotateTransY(playerTrans, camRot.y);
                    playerPosition = playerTrans.transform(playerPosition);
                    updateView();
                    updateModelTrans();
                    updateGround();
                    updateVertices();
                    // Screen 21 keeps the rotation the player sets. The other menus drift: y turns
                    // 12 per pass, x swings by sin >> 3, up to ±512, and z follows at minus half
                    // of x.
                    if (state != 21) {
                        camRot.y += 12;
                        camRot.x = Util3D.sin(camRot.y) >> 3;
                        camRot.z = -camRot.x >> 1;
                    }
                }
            } else {
                // Screens 23 and 24 both step the flight, so the world keeps moving under the
                // result message.
                lastPosition.x = playerPosition.x;
                lastPosition.y = playerPosition.y;
                lastPosition.z = playerPosition.z;
                // Target speed is the throttle speed plus a pitch term of at most ±10. Example:
                // pitch 1024 adds 4096 * 10 >> 12 = 10.
                int targetSpeed = 0;
                if (throttle > 0) {
                    fallSpeed = 0;
                    targetSpeed = plane.speeds[throttle] + (Util3D.sin(playerAngles.x) * 10 >> 12);
                } else if (playerPosition.y >= 0 && (flightStatus == 3 || flightStatus == 2)
                        && (speed <= plane.minSpeed || fallSpeed > 0)) {
                    // stall: the nose drops and the plane falls
                    playerAngles.x += 20 * Util3D.cos(playerAngles.x) + 4095 >> 12;
                    // The nose turn above rounds up: at pitch 0 it is (20 * 4096 + 4095) >> 12 =
                    // 20 per pass. fallSpeed grows by sin * 2 rounded up, at most 2 per pass, and
                    // the target is capped at 200.
                    int sin = Util3D.sin(playerAngles.x);
                    if (sin > 0) {
                        fallSpeed += sin * 2 + 4095 >> 12;
                        targetSpeed = fallSpeed;
                        if (targetSpeed > 200) {
                            targetSpeed = 200;
                        }
                    } else {
                        // A level or raised nose holds fallSpeed at 1, which keeps the stall
                        // branch active.
                        fallSpeed = 1;
                    }
                }
                // Speed moves toward the target by at most plane.acceleration per pass. With
                // throttle 0 and no stall the target is 0.
                int speedDiff = targetSpeed - speed;
                if (speedDiff > 0) {
                    speed += Math.min(speedDiff, plane.acceleration);
                } else if (speedDiff < 0) {
                    speed -= Math.min(-speedDiff, plane.acceleration);
                }
                // Motion of 6 units per speed unit along local +z, turned by pitch and then
                // heading.
                velocity.z = speed * 6;
                velocity.x = 0;
                velocity.y = 0;
                if (speed > 0 || fallSpeed > 0) {
                    playerTrans.setIdentity();
                    rotateTransX(playerTrans, playerAngles.x);
                    rotateTransY(playerTrans, playerAngles.y);
                    velocity = playerTrans.transform(velocity);
                    playerPosition.x += velocity.x;
                    playerPosition.y += velocity.y;
                    playerPosition.z += velocity.z;
                }
                // Touching the ground stops the plane, and timeLeft 0 lets the result check below
                // end the flight. Only during flight does it set status 0 and vibrate.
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
                // Shot types: 0 player gun, 1 player missile, 2 enemy bullet, 3 enemy missile.
                // Types 0 and 2 move straight, and types 1 and 3 may steer.
                for (int s = 0; s < 13; s++) {
                    if (shotData[s * 4 + 1] > 0) {
                        // A shot below -100 gets lifetime 1, so the decrement below frees it this
                        // pass and lowers its counter.
                        if (shotVectors[s * 2 + 0].y < -100) {
                            shotData[s * 4 + 1] = 1;
                        }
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
                            // A player missile with target -1 flies straight.
                            if (shotData[s * 4 + 0] != 3 && shotData[s * 4 + 2] == -1) {
                                shotVectors[s * 2 + 0].x += shotVectors[s * 2 + 1].x;
                                shotVectors[s * 2 + 0].y += shotVectors[s * 2 + 1].y;
                                shotVectors[s * 2 + 0].z += shotVectors[s * 2 + 1].z;
                            } else {
                                // homing missile
                                shotVectors[s * 2 + 1].unit();
                                // Velocities are stored scaled to the shot speed, so they are
                                // normalised before steering and scaled back afterwards. Enemy
                                // missiles steer at the player with speed 1200 and weight 350, and
                                // player missiles at their target with 1500 and 1050, so player
                                // missiles turn faster.
                                if (shotData[s * 4 + 0] == 3) {
                                    integrateStep(playerPosition, shotVectors[s * 2 + 0], shotVectors[s * 2 + 1], 1200, 350);
                                    shotVectors[s * 2 + 1].x = shotVectors[s * 2 + 1].x * 1200 >> 12;
                                    shotVectors[s * 2 + 1].y = shotVectors[s * 2 + 1].y * 1200 >> 12;
                                    shotVectors[s * 2 + 1].z = shotVectors[s * 2 + 1].z * 1200 >> 12;
                                } else {
                                    // Follows the stored enemy index even after that enemy is
                                    // killed.
                                    integrateStep(mission.enemyVectors[shotData[s * 4 + 2] * 2 + 0], shotVectors[s * 2 + 0],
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
                // Effects expire after their lifetime in passes, and 0 marks a free slot.
                for (int fx = 0; fx < 16; fx++) {
                    if (effectData[fx * 2 + 1] > 0) {
                        effectData[fx * 2 + 1]--;
                    }
                }
                // Enemies in status 1..4 move. Kind 1 flies and steers when field 12, its speed,
                // is non-zero, and kind 2 circles.
                for (int n = 0; n < mission.enemyCount; n++) {
                    if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                            || mission.enemies[n * 28 + 18] == 4) {
                        if (mission.enemies[n * 28 + 6] == 1) {
                            if (mission.enemies[n * 28 + 12] != 0) {
                                // Example: field 12 of 60 with hardMode 1 gives 90.
                                int enemySpeed = (int) (mission.enemies[n * 28 + 12] * (1.0 + 0.5 * hardMode));
                                int pitchDelta = 0;
                                int rollDelta = 0;
                                if (mission.enemies[n * 28 + 18] == 1) {
                                    // deltaVec points from the player to the enemy. A positive dot
                                    // with the enemy's forward vector means it is flying away from
                                    // the player.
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
                                    // Bit 2 of field 24 marks that this lock was already rolled
                                    // for. Once per lock from behind, an enemy with field 7 of 8
                                    // or more has a 3% chance to start a loop, status 2.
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
                                    // Both vectors have length 4096, so the dot is at most
                                    // 16777216. Below -15529580 the enemy's nose points almost
                                    // straight at the player.
                                    if (facing < -15529580) {
                                        headOn = 1;
                                        // 121000000 is 11000 squared. Bit 0 marks a head-on pass,
                                        // and on its first pass bit 1 is set 5% of the time. After
                                        // that, without bit 1, the enemy's speed is capped at
                                        // speed * 6, the player's distance per pass.
                                        if (mission.enemyDistances[n] <= 121000000L) {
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
                                    // On difficulty 0 the radar formula decides whether the enemy
                                    // may change altitude. Beyond the radar edge, dist 15, it is
                                    // held at the player's height.
                                    int canClimb = 1;
                                    int pitchAngle = 0;
                                    if (difficulty == 0) {
                                        int dx = (mission.enemyVectors[n * 2 + 0].x - playerPosition.x) / 10;
                                        int dz = (mission.enemyVectors[n * 2 + 0].z - playerPosition.z) / 10;
                                        long distSq = (long) dz * dz + (long) dx * dx;
                                        if (distSq > 2147483647L) {
                                            distSq = 2147483647L;
                                        }
                                        // Example: a horizontal distance of 82280 gives 8228 after
                                        // the division by 10, then 8228 / 187 / 2 = 22, then 22 -
                                        // 7 = 15, which is out of range.
                                        int dist = Util3D.sqrt((int) distSq) / 187 / 2;
                                        if (dist >= 8) {
                                            dist -= dist - 8 >> 1;
                                        }
                                        if (dist >= 15) {
                                            canClimb = 0;
                                        }
                                    }
                                    deltaVec.x = playerPosition.x - mission.enemyVectors[n * 2 + 0].x;
                                    if (canClimb == 0) {
                                        mission.enemyVectors[n * 2 + 0].y = playerPosition.y;
                                    }
                                    deltaVec.y = playerPosition.y - mission.enemyVectors[n * 2 + 0].y;
                                    deltaVec.z = playerPosition.z - mission.enemyVectors[n * 2 + 0].z;
                                    if (deltaVec.x != 0 || deltaVec.y != 0 || deltaVec.z != 0) {
                                        deltaVec.unit();
                                        // Turns the direction to the player into the enemy's own
                                        // frame by undoing heading, pitch and roll. turnAngle is
                                        // the roll that puts the player straight above the wings,
                                        // so pulling up turns toward it.
                                        workTrans.setIdentity();
                                        rotateTransY(workTrans, -mission.enemies[n * 28 + 22]);
                                        rotateTransX(workTrans, -mission.enemies[n * 28 + 21]);
                                        rotateTransZ(workTrans, -mission.enemies[n * 28 + 23]);
                                        deltaVec = workTrans.transform(deltaVec);
                                        int turnAngle = lookupTrig(deltaVec.y, deltaVec.x) - 1024;
                                        // Roll is compared in 0..4095 and moves at most maxRoll
                                        // the short way round. Example: current 100, desired 4000
                                        // and maxRoll 40 give a wrapped gap of 196, and the roll
                                        // becomes 60, turning through 0.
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
                                        // Out of range on difficulty 0, the roll jumps straight to
                                        // the target.
                                        if (canClimb == 0) {
                                            newRoll = desiredRoll;
                                        }
                                        // rollDelta is taken from the stored roll, which may lie
                                        // outside 0..4095.
                                        rollDelta = newRoll - mission.enemies[n * 28 + 23];
                                        workTrans.setIdentity();
                                        rotateTransZ(workTrans, -rollDelta);
                                        tempVector = workTrans.transform(deltaVec);
                                        // Pitch needed in the rolled frame. From 65 to 2048 the
                                        // enemy pulls up by at most field 14, doubled on
                                        // difficulty 0. Within 64 it holds, and beyond 2048 it
                                        // does not pitch.
                                        pitchAngle = lookupTrig(tempVector.y, tempVector.z);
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
                                    // Head-on passes fly straight. Out-of-range enemies pitch the
                                    // full angle at once.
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
                                    // Pitches by field 14 each pass and sums it in field 25 until
                                    // a full turn. Example: field 14 of 30 takes 137 passes.
                                    pitchDelta = -mission.enemies[n * 28 + 14];
                                    if ((mission.enemies[n * 28 + 25] += mission.enemies[n * 28 + 14]) >= 4096) {
                                        mission.enemies[n * 28 + 18] = 1;
                                    }
                                } else {
                                    // shot down, falling with smoke
                                    pitchDelta = 20 * Util3D.cos(mission.enemies[n * 28 + 21]) + 4095 >> 12;
                                    // After 30 passes it explodes: effect type 1 for 9 passes,
                                    // sound 3 and status 5. continue skips the move and firing
                                    // below.
                                    if (++mission.enemies[n * 28 + 27] >= 30) {
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 9;
                                                effectData[fx * 2 + 0] = 1;
                                                effectPositions[fx].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                        restartPlayer(3);
                                        mission.enemies[n * 28 + 18] = 5;
                                        continue;
                                    }
                                    // Smoke of type 3 every second pass while falling. When all 16
                                    // effect slots are busy the effect is dropped.
                                    if (++mission.enemies[n * 28 + 26] >= 2) {
                                        mission.enemies[n * 28 + 26] = 0;
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 5;
                                                effectData[fx * 2 + 0] = 3;
                                                effectPositions[fx].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // At 10 hit points or fewer the enemy wobbles by up to ±64 in
                                // pitch and roll. The counter reset to 0..-6 spaces smoke puffs 5
                                // to 11 passes apart.
                                if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                                        && mission.enemies[n * 28 + 19] <= 10) {
                                    // badly damaged: wobble and trail smoke
                                    pitchDelta += Math.abs(random.nextInt() % 128) - 64;
                                    rollDelta += Math.abs(random.nextInt() % 128) - 64;
                                    if (++mission.enemies[n * 28 + 26] >= 5) {
                                        mission.enemies[n * 28 + 26] = -Math.abs(random.nextInt() % 7);
                                        for (int fx = 0; fx < 16; fx++) {
                                            if (effectData[fx * 2 + 1] == 0) {
                                                effectData[fx * 2 + 1] = 5;
                                                effectData[fx * 2 + 0] = 2;
                                                effectPositions[fx].x = mission.enemyVectors[n * 2 + 0].x;
                                                effectPositions[fx].y = mission.enemyVectors[n * 2 + 0].y;
                                                effectPositions[fx].z = mission.enemyVectors[n * 2 + 0].z;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // This pass's roll and pitch are applied in the enemy's own frame,
                                // on top of its stored angles. Heading, pitch and roll are then
                                // read back from the rotated forward and up vectors, undoing the
                                // heading before the pitch.
                                forwardVec.x = 0;
                                forwardVec.y = 0;
                                forwardVec.z = 4096;
                                upVec.x = 0;
                                upVec.y = 4096;
                                upVec.z = 0;
                                enemyTrans.setIdentity();
                                rotateTransZ(enemyTrans, rollDelta);
                                rotateTransX(enemyTrans, pitchDelta);
                                rotateTransZ(enemyTrans, mission.enemies[n * 28 + 23]);
                                rotateTransX(enemyTrans, mission.enemies[n * 28 + 21]);
                                rotateTransY(enemyTrans, mission.enemies[n * 28 + 22]);
                                forwardVec = enemyTrans.transform(forwardVec);
                                upVec = enemyTrans.transform(upVec);
                                mission.enemies[n * 28 + 22] = lookupTrig(forwardVec.x, forwardVec.z);
                                enemyTrans.setIdentity();
                                rotateTransY(enemyTrans, -mission.enemies[n * 28 + 22]);
                                forwardVec = enemyTrans.transform(forwardVec);
                                upVec = enemyTrans.transform(upVec);
                                mission.enemies[n * 28 + 21] = lookupTrig(-forwardVec.y, forwardVec.z);
                                enemyTrans.setIdentity();
                                rotateTransX(enemyTrans, -mission.enemies[n * 28 + 21]);
                                upVec = enemyTrans.transform(upVec);
                                mission.enemies[n * 28 + 23] = lookupTrig(-upVec.x, upVec.y);
                                // The forward vector is rebuilt from the new angles and stored,
                                // and the move rounds to nearest. Example: forward (0, 0, 4096) at
                                // speed 90 adds (368640 + 2048) >> 12 = 90 to z.
                                tempVector.x = 0;
                                tempVector.y = 0;
                                tempVector.z = 4096;
                                workTrans.setIdentity();
                                rotateTransZ(workTrans, mission.enemies[n * 28 + 23]);
                                rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                                rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                                tempVector = workTrans.transform(tempVector);
                                mission.enemyVectors[n * 2 + 1].x = tempVector.x;
                                mission.enemyVectors[n * 2 + 1].y = tempVector.y;
                                mission.enemyVectors[n * 2 + 1].z = tempVector.z;
                                mission.enemyVectors[n * 2 + 0].x += mission.enemyVectors[n * 2 + 1].x * enemySpeed + 2048 >> 12;
                                mission.enemyVectors[n * 2 + 0].y += mission.enemyVectors[n * 2 + 1].y * enemySpeed + 2048 >> 12;
                                mission.enemyVectors[n * 2 + 0].z += mission.enemyVectors[n * 2 + 1].z * enemySpeed + 2048 >> 12;
                                // At the ground, pitch and roll are levelled and the heading is
                                // kept.
                                if (mission.enemyVectors[n * 2 + 0].y < 0) {
                                    mission.enemyVectors[n * 2 + 0].y = 0;
                                    mission.enemies[n * 28 + 23] = 0;
                                    mission.enemies[n * 28 + 21] = 0;
                                    tempVector.x = 0;
                                    tempVector.y = 0;
                                    tempVector.z = 4096;
                                    workTrans.setIdentity();
                                    rotateTransZ(workTrans, mission.enemies[n * 28 + 23]);
                                    rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                                    rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                                    tempVector = workTrans.transform(tempVector);
                                    mission.enemyVectors[n * 2 + 1].x = tempVector.x;
                                    mission.enemyVectors[n * 2 + 1].y = tempVector.y;
                                    mission.enemyVectors[n * 2 + 1].z = tempVector.z;
                                }
                            }
                        } else if (mission.enemies[n * 28 + 6] == 2) {
                            // Kind 2 turns 20 per pass, so it circles once in about 205 passes
                            // while moving field 12 along its heading.
                            mission.enemies[n * 28 + 22] += 20;
                            mission.enemies[n * 28 + 22] &= 0xfff;
                            tempVector.x = 0;
                            tempVector.y = 0;
                            tempVector.z = mission.enemies[n * 28 + 12];
                            workTrans.setIdentity();
                            rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                            rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                            tempVector = workTrans.transform(tempVector);
                            mission.enemyVectors[n * 2 + 0].x += tempVector.x;
                            mission.enemyVectors[n * 2 + 0].y += tempVector.y;
                            mission.enemyVectors[n * 2 + 0].z += tempVector.z;
                        }
                        // The distance is refreshed for the lock, the radar and the arrow, and the
                        // enemy may fire.
                        if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3) {
                            int dx = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                            int dy = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                            int dz = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                            mission.enemyDistances[n] = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                            if (mission.enemyDistances[n] < 0L) {
                                mission.enemyDistances[n] = Long.MAX_VALUE;
                            }
                            if (dx == 0 && dy == 0 && dz == 0) {
                                dy = 1;
                            }
                            if (mission.enemies[n * 28 + 20] > 0) {
                                mission.enemies[n * 28 + 20]--;
                            }
                            // Firing needs field 7 above 2, a kind other than 0, no cooldown,
                            // fewer than 8 enemy shots, a range within 11000 and the player still
                            // in status 3.
                            if (mission.enemies[n * 28 + 7] > 2 && mission.enemies[n * 28 + 6] != 0
                                    && mission.enemies[n * 28 + 20] == 0 && enemyShotCount < 8
                                    && mission.enemyDistances[n] <= 121000000L && flightStatus == 3) {
                                int fire = 0;
                                // Kind 2 fires whenever these conditions hold. Kind 1 fires only
                                // when its nose points at the player, using the head-on threshold.
                                if (mission.enemies[n * 28 + 6] == 2) {
                                    fire = 1;
                                } else {
                                    deltaVec.x = dx;
                                    deltaVec.y = dy;
                                    deltaVec.z = dz;
                                    deltaVec.unit();
                                    if (deltaVec.x * mission.enemyVectors[n * 2 + 1].x
                                            + deltaVec.y * mission.enemyVectors[n * 2 + 1].y
                                            + deltaVec.z * mission.enemyVectors[n * 2 + 1].z < -15529580) {
                                        fire = 1;
                                    }
                                }
                                if (fire != 0) {
                                    int slot;
                                    // Takes the first slot whose lifetime is 0.
                                    for (slot = 0; slot < 13 && shotData[slot * 4 + 1] != 0; slot++) {
                                    }
                                    shotVectors[slot * 2 + 0].x = mission.enemyVectors[n * 2 + 0].x;
                                    shotVectors[slot * 2 + 0].y = mission.enemyVectors[n * 2 + 0].y;
                                    shotVectors[slot * 2 + 0].z = mission.enemyVectors[n * 2 + 0].z;
                                    enemyShotCount++;
                                    // Flying enemies with hardMode set fire 30-pass shots doing
                                    // twice field 17 damage. Random values 61..99 of 100 launch a
                                    // missile with cooldown 53, and the rest fire a straight shot
                                    // along the nose with cooldown 13.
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
                                        // Otherwise a 10-pass bullet with field 17 damage. Kind 2
                                        // aims at the player at 1200 with cooldown 15, and kind 1
                                        // fires along its nose at 1800 plus its own speed with
                                        // cooldown 10.
                                        shotData[slot * 4 + 0] = 2;
                                        shotData[slot * 4 + 3] = mission.enemies[n * 28 + 17];
                                        if (mission.enemies[n * 28 + 6] == 2) {
                                            mission.enemies[n * 28 + 20] = 15;
                                            shotData[slot * 4 + 1] = 10;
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
                // Collisions, locking and controls apply only during flight, not on the result
                // screen.
                if (state == 23) {
                    if (speed > 0) {
                        // Each obstacle is tested against the segment flown this pass, with its
                        // field 7 as the radius. A hit stops the plane and ends the flight in
                        // status 1.
                        for (int k = 0; k < mission.settings[3]; k++) {
                            tempVector.x = mission.obstacles[k * 8 + 0];
                            tempVector.y = mission.obstacles[k * 8 + 1];
                            tempVector.z = mission.obstacles[k * 8 + 2];
                            if (isNearSegment(playerPosition, lastPosition, tempVector, mission.obstacles[k * 8 + 7])) {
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
                            // tempVector is the shot's position before this frame's move, so the test
                            // is given both ends of the step.
                            tempVector.x = shotVectors[s * 2 + 0].x - shotVectors[s * 2 + 1].x;
                            tempVector.y = shotVectors[s * 2 + 0].y - shotVectors[s * 2 + 1].y;
                            tempVector.z = shotVectors[s * 2 + 0].z - shotVectors[s * 2 + 1].z;
                            if (shotData[s * 4 + 0] != 0 && shotData[s * 4 + 0] != 1) {
                                // enemy shot against the player
                                if (isNearSegment(shotVectors[s * 2 + 0], tempVector, playerPosition, mission.hitRadius)) {
                                    shotData[s * 4 + 1] = 0;
                                    enemyShotCount--;
                                    // Field 3 of the shot carries its damage.
                                    hitPoints -= shotData[s * 4 + 3];
                                    if (hitPoints <= 0) {
                                        timeLeft = 0;
                                        flightStatus = 2;
                                        deathTimer = 20;
                                        vibration = 6;
                                    } else {
                                        vibration = 2;
                                    }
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
                                        // Field 9 is the enemy's hit radius.
                                        if (isNearSegment(shotVectors[s * 2 + 0], tempVector, deltaVec, mission.enemies[target * 28 + 9])) {
                                            shotData[s * 4 + 1] = 0;
                                            if (shotData[s * 4 + 0] == 0) {
                                                gunShotCount--;
                                                mission.enemies[target * 28 + 19] -= plane.gunDamage;
                                            } else {
                                                missileCount--;
                                                mission.enemies[target * 28 + 19] -= plane.missileDamage;
                                            }
                                            // A kill plays sound 3 and adds an explosion. Flying
                                            // enemies with speed fall in status 4, and others
                                            // leave play at once.
                                            if (mission.enemies[target * 28 + 19] <= 0) {
                                                restartPlayer(3);
                                                for (int fx = 0; fx < 16; fx++) {
                                                    if (effectData[fx * 2 + 1] == 0) {
                                                        effectData[fx * 2 + 1] = 9;
                                                        effectData[fx * 2 + 0] = 1;
                                                        effectPositions[fx].x = mission.enemyVectors[target * 2 + 0].x;
                                                        effectPositions[fx].y = mission.enemyVectors[target * 2 + 0].y;
                                                        effectPositions[fx].z = mission.enemyVectors[target * 2 + 0].z;
                                                        break;
                                                    }
                                                }
                                                if (mission.enemies[target * 28 + 6] == 1 && mission.enemies[target * 28 + 12] != 0) {
                                                    mission.enemies[target * 28 + 18] = 4;
                                                    mission.enemies[target * 28 + 26] = 0;
                                                    mission.enemies[target * 28 + 27] = 0;
                                                } else {
                                                    mission.enemies[target * 28 + 18] = 5;
                                                }
                                                // Field 11 is a message index, negative for none.
                                                if (mission.enemies[target * 28 + 11] >= 0) {
                                                    message = mission.messages[mission.enemies[target * 28 + 11]];
                                                    messageTimer = 10;
                                                }
                                                score += mission.enemies[target * 28 + 5];
                                                remainingEnemies--;
                                                // A kill with field 16 equal to 1 counts toward
                                                // mission.settings[7]. Reaching that count ends the
                                                // mission by zeroing remainingEnemies.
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
                                                            tempVector.x = 0;
                                                            tempVector.y = 0;
                                                            tempVector.z = Math.abs(random.nextInt() % mission.enemies[next * 28 + 0]);
                                                            workTrans.setIdentity();
                                                            if (mission.enemies[next * 28 + 6] == 1) {
                                                                rotateTransX(workTrans, Math.abs(random.nextInt() % 4096));
                                                            }
                                                            rotateTransY(workTrans, Math.abs(random.nextInt() % 4096));
                                                            tempVector = workTrans.transform(tempVector);
                                                            mission.enemyVectors[next * 2 + 0].x = tempVector.x + playerPosition.x;
                                                            if (tempVector.y < 0 || mission.enemies[next * 28 + 6] != 1) {
                                                                tempVector.y = 0;
                                                            }
                                                            mission.enemyVectors[next * 2 + 0].y = tempVector.y + playerPosition.y;
                                                            mission.enemyVectors[next * 2 + 0].z = tempVector.z + playerPosition.z;
                                                        }
                                                        int nx = mission.enemyVectors[next * 2 + 0].x - playerPosition.x;
                                                        int ny = mission.enemyVectors[next * 2 + 0].y - playerPosition.y;
                                                        int nz = mission.enemyVectors[next * 2 + 0].z - playerPosition.z;
                                                        mission.enemyDistances[next] = (long) nx * nx + (long) ny * ny
                                                                + (long) nz * nz;
                                                        if (mission.enemyDistances[next] < 0L) {
                                                            mission.enemyDistances[next] = Long.MAX_VALUE;
                                                        }
                                                        mission.enemies[next * 28 + 18] = 1;
                                                        break;
                                                    }
                                                }
                                                break hitLoop;
                                            }
                                            // A hit that does not kill plays sound 2 and shows
                                            // effect type 0.
                                            restartPlayer(2);
                                            for (int fx = 0; fx < 16; fx++) {
                                                if (effectData[fx * 2 + 1] == 0) {
                                                    effectData[fx * 2 + 1] = 9;
                                                    effectData[fx * 2 + 0] = 0;
                                                    effectPositions[fx].x = mission.enemyVectors[target * 2 + 0].x;
                                                    effectPositions[fx].y = mission.enemyVectors[target * 2 + 0].y;
                                                    effectPositions[fx].z = mission.enemyVectors[target * 2 + 0].z;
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
                    // 625000001 is just over 25000 squared, so locking reaches 25000 units.
                    // nearest shrinks with each match, so the nearest enemy in the cone wins.
                    long nearest = 625000001L;
                    for (int n = 0; n < mission.enemyCount; n++) {
                        if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3
                                && mission.enemyDistances[n] < nearest) {
                            tempVector.x = 0;
                            tempVector.y = 0;
                            tempVector.z = 4096;
                            workTrans.setIdentity();
                            rotateTransX(workTrans, playerAngles.x);
                            rotateTransY(workTrans, playerAngles.y);
                            tempVector = workTrans.transform(tempVector);
                            deltaVec.x = mission.enemyVectors[n * 2 + 0].x - playerPosition.x;
                            deltaVec.y = mission.enemyVectors[n * 2 + 0].y - playerPosition.y;
                            deltaVec.z = mission.enemyVectors[n * 2 + 0].z - playerPosition.z;
                            if (deltaVec.x == 0 && deltaVec.y == 0 && deltaVec.z == 0) {
                                deltaVec.y = 1;
                            }
                            deltaVec.unit();
                            // The dot of two length-4096 vectors is tested against 13953925 of the
                            // 16777216 maximum. This is a wider cone than the head-on test at
                            // 15529580.
                            if (deltaVec.x * tempVector.x + deltaVec.y * tempVector.y + deltaVec.z * tempVector.z > 13953925) {
                                lockedTarget = n;
                                nearest = mission.enemyDistances[n];
                            }
                        }
                    }
                    // Star switches weapons only when the plane has both bits.
                    if (hasFlag(keysPressed, 131072) && (plane.weaponFlags & 3) == 3) {
                        weaponMode ^= 1;
                    }
                    if (gunCooldown > 0) {
                        gunCooldown--;
                    }
                    if (missileCooldown > 0) {
                        missileCooldown--;
                    }
                    // The gun fires while fire or the -6 key is held, every 3 passes, with up to 4
                    // shots alive. Missiles need a fresh press, no cooldown and none in flight.
                    if (weaponMode == 0) {
                        if ((hasFlag(keysHeld, 65536) || hasFlag(keysHeld, 262144)) && gunCooldown == 0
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
                            tempVector.x = 0;
                            tempVector.y = 0;
                            tempVector.z = 1800;
                            workTrans.setIdentity();
                            rotateTransX(workTrans, playerAngles.x);
                            rotateTransY(workTrans, playerAngles.y);
                            tempVector = workTrans.transform(tempVector);
                            // Shots inherit the plane's velocity and add 1800 along the nose. They
                            // live 12 passes.
                            shotVectors[slot * 2 + 1].x = velocity.x + tempVector.x;
                            shotVectors[slot * 2 + 1].y = velocity.y + tempVector.y;
                            shotVectors[slot * 2 + 1].z = velocity.z + tempVector.z;
                            restartPlayer(0);
                        }
                    } else if ((hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 262144)) && missileCooldown == 0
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
                        tempVector.x = 0;
                        tempVector.y = 0;
                        tempVector.z = 1500;
                        workTrans.setIdentity();
                        rotateTransX(workTrans, playerAngles.x);
                        rotateTransY(workTrans, playerAngles.y);
                        tempVector = workTrans.transform(tempVector);
                        shotVectors[slot * 2 + 1].x = tempVector.x;
                        shotVectors[slot * 2 + 1].y = tempVector.y;
                        shotVectors[slot * 2 + 1].z = tempVector.z;
                        // Missiles home on the current lock, or fly straight when it is -1. They
                        // live 40 passes.
                        shotData[slot * 4 + 2] = lockedTarget;
                        restartPlayer(1);
                    }
                    // cameraForward holds turn input here: z for roll and x for pitch.
                    cameraForward.x = 0;
                    cameraForward.y = 0;
                    cameraForward.z = 0;
                    if (speed > 0) {
                        if (playerPosition.y > 0) {
                            // Roll works only in the air: 8196 is key 7 or left, and 32776 is key
                            // 9 or right. For pitch, 16386 is key 8 or down, and 2049 is key 5 or
                            // up.
                            if (hasFlag(keysHeld, 8196)) {
                                cameraForward.z = -plane.turnRates[2];
                            } else if (hasFlag(keysHeld, 32776)) {
                                cameraForward.z = plane.turnRates[2];
                            }
                        }
                        if (hasFlag(keysHeld, 16386)) {
                            cameraForward.x = -plane.turnRates[0];
                        } else if (hasFlag(keysHeld, 2049)) {
                            cameraForward.x = plane.turnRates[0];
                        }
                        if ((optionFlags & 2) != 0) {
                            cameraForward.x = -cameraForward.x;
                        }
                    }
                    // Keys 0..3 pick the throttle directly.
                    if (hasFlag(keysPressed, 64)) {
                        throttle = 0;
                    } else if (hasFlag(keysPressed, 128)) {
                        throttle = 1;
                    } else if (hasFlag(keysPressed, 256)) {
                        throttle = 2;
                    } else if (hasFlag(keysPressed, 512)) {
                        throttle = 3;
                    }
                    // No pitch input while stalling.
                    if (fallSpeed > 0) {
                        cameraForward.x = 0;
                    }
                    // Applies the inputs in the plane's own frame, then reads back heading, pitch
                    // and roll as for enemies.
                    if (cameraForward.x != 0 || cameraForward.z != 0) {
                        cameraRight.x = 0;
                        cameraRight.y = 0;
                        cameraRight.z = 4096;
                        upAxis.x = 0;
                        upAxis.y = 4096;
                        upAxis.z = 0;
                        playerTrans.setIdentity();
                        rotateTransZ(playerTrans, cameraForward.z);
                        rotateTransX(playerTrans, cameraForward.x);
                        rotateTransZ(playerTrans, playerAngles.z);
                        rotateTransX(playerTrans, playerAngles.x);
                        rotateTransY(playerTrans, playerAngles.y);
                        cameraRight = playerTrans.transform(cameraRight);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.y = lookupTrig(cameraRight.x, cameraRight.z);
                        playerTrans.setIdentity();
                        rotateTransY(playerTrans, -playerAngles.y);
                        cameraRight = playerTrans.transform(cameraRight);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.x = lookupTrig(-cameraRight.y, cameraRight.z);
                        playerTrans.setIdentity();
                        rotateTransX(playerTrans, -playerAngles.x);
                        upAxis = playerTrans.transform(upAxis);
                        playerAngles.z = lookupTrig(-upAxis.x, upAxis.y);
                    }
                }
                // Example: roll 1024 turns the heading by 4096 * 6 >> 10 = 24 per pass.
                if (speed > 0 || fallSpeed > 0) {
                    // banking turns the plane
                    playerAngles.y -= Util3D.sin(playerAngles.z) * 6 >> 10;
                }
                // The order matters: updateView needs camRot from updateCamera, and
                // updateModelTrans multiplies by the new viewTrans.
                updateCamera();
                updateView();
                updateModelTrans();
                updateGround();
                updateVertices();
                if (state == 23) {
                    // The -7 key aborts to the difficulty screen, and -11 acts as back.
                    if (hasFlag(keysPressed, 524288)) {
                        commandAction(abortCommand, this);
                    }
                    if (hasFlag(keysPressed, 1048576)) {
                        commandAction(backCommand, this);
                    }
                    if (hasFlag(keysPressed, 2097152)) {
                        loadText(++language);
                    }
                }
            }
            if (state == 23) {
                if (deathTimer > 0) {
                    deathTimer--;
                }
                // timeLeft starts at mission.settings[0] * 1000 and loses 100 per frame, so
                // settings[0] counts ten frames per unit. Example: 60 gives 600 frames, at least
                // 60 s with the 100 ms frame floor.
                timeLeft -= 100;
                // Results wait for deathTimer, then begin once time is up or no enemies remain,
                // and only after any current message is gone.
                if (deathTimer <= 0 && (timeLeft <= 0 || remainingEnemies <= 0)) {
                    timeLeft = 0;
                    if (message == null) {
                        if (flightStatus != 3) {
                            // Indexed by flightStatus 0..2. A failed flight scores 0.
                            String[] failTexts = { texts[15], texts[15], texts[63] };
                            score = 0;
                            message = failTexts[flightStatus];
                            restartPlayer(3);
                        } else {
                            if (score < 0) {
                                score = 0;
                            }
                            // 70 is the pass mark. Example: score 85 gives the pass text, a line
                            // break, " 85" and the score label.
                            if (score >= 70) {
                                message = texts[61];
                            } else {
                                message = texts[63];
                            }
                            message = message + "\\" + padLeft(score, 3) + " " + texts[82];
                        }
                        // The result message lasts 50 paints.
                        messageTimer = 50;
                        state = 24;
                    }
                }
            } else if (state == 24) {
                // Once the result message is gone, a new best score and a first clear are
                // recorded, each with its own save. A first clear leads to screen 18, and every
                // other result back to 16.
                resetNeeded = true;
                if (message == null) {
                    if (score > bestScores[planeIndex][difficulty]) {
                        bestScores[planeIndex][difficulty] = score;
                        saveData.setHighScores(bestScores);
                        try {
                            recordStore = RecordStore.openRecordStore(storeName, false);
                            saveRecord(saveData);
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
                        // Example: clearedFlags 5 marks difficulties 0 and 2.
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
                            // The bit is known to be clear, so adding it sets it.
                            clearedFlags[planeIndex] += 1 << difficulty;
                            saveData.setCleared(clearedFlags);
                            try {
                                recordStore = RecordStore.openRecordStore(storeName, false);
                                saveRecord(saveData);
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
                // Counts down the 20 passes set on screen 1.
                if (--cursor == 0) {
                    state = 3;
                }
            } else if (state == 3) {
                // Any key except -7 moves to the menu, and -11 exits.
                if (keysPressed != 0) {
                    if (hasFlag(keysPressed, 1048576)) {
                        commandAction(exitCommand, this);
                    } else if (hasFlag(keysPressed, 2097152)) {
                        loadText(++language);
                    } else if (!hasFlag(keysPressed, 524288) && !hasFlag(keysPressed, 2097152)) {
                        state = 4;
                    }
                }
            } else if (state == 5) {
                // Moves every item to the first x and restores the last row.
                int x = menuItemPositions[0];
                cursor = mainMenuIndex;
                state = 6;
                for (int i = 0; i < 12; i += 2) {
                    menuItemPositions[i] = x;
                }
            } else if (state == 6) {
                // Rows wrap 0..4 with key repeat.
                if (hasFlag(keysRepeated, 1) && --cursor < 0) {
                    cursor = 4;
                }
                if (hasFlag(keysRepeated, 2) && ++cursor > 4) {
                    cursor = 0;
                }
                // Fire or -6 chooses a row, and screen 7 routes by mainMenuIndex. Star opens the
                // plane stats.
                if (hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 262144)) {
                    mainMenuIndex = cursor;
                    cursor = -1;
                    subCursor = 0;
                    state = 7;
                }
                if (hasFlag(keysPressed, 1048576)) {
                    commandAction(exitCommand, this);
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
                if (hasFlag(keysPressed, 131072)) {
                    planeIndex = 0;
                    state = 20;
                }
            } else if (state == 7) {
                // Row 0 opens difficulty, 1 best scores, 2 options and 3 help. Any other row asks
                // to exit.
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
                // Fire or -6 opens the difficulty screen, star the stats screen, and -11 or -7
                // goes back.
                if (hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 262144)) {
                    planeIndex = 0;
                    state = 16;
                }
                if (hasFlag(keysPressed, 131072)) {
                    planeIndex = 0;
                    state = 20;
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
            } else if (state == 21) {
                // Bars grow 96 per pass up to their gauge. Example: armorGauge 2048 is reached on
                // pass 22. The arrow keys turn the model 64 per pass.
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
                if (hasFlag(keysHeld, 1)) {
                    camRot.x += 64;
                }
                if (hasFlag(keysHeld, 2)) {
                    camRot.x -= 64;
                }
                if (hasFlag(keysHeld, 8)) {
                    camRot.y += 64;
                }
                if (hasFlag(keysHeld, 4)) {
                    camRot.y -= 64;
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
            } else if (state == 17) {
                // Uses fresh presses only, wrapping 0..2.
                if (hasFlag(keysPressed, 1) && --cursor < 0) {
                    cursor = 2;
                }
                if (hasFlag(keysPressed, 2) && ++cursor > 2) {
                    cursor = 0;
                }
                if (hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 262144)) {
                    lastDifficulty[planeIndex] = cursor;
                    difficulty = cursor;
                    state = 22;
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
            } else if (state == 9) {
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
            } else if (state == 11) {
                // Rows wrap 0..3. Left or right toggles bit n of optionFlags on rows 0..2, and on
                // row 3 it moves subCursor through the language list.
                if (hasFlag(keysPressed, 1) && --cursor < 0) {
                    cursor = 3;
                }
                if (hasFlag(keysPressed, 2) && ++cursor > 3) {
                    cursor = 0;
                }
                if (hasFlag(keysRepeated, 12)) {
                    if (hasFlag(keysRepeated, 4)) {
                        if (cursor != 3) {
                            optionFlags ^= 1 << cursor;
                        } else if (--subCursor < 0) {
                            subCursor = languageIndices.length - 1;
                        }
                    }
                    if (hasFlag(keysRepeated, 8)) {
                        if (cursor != 3) {
                            optionFlags ^= 1 << cursor;
                        } else if (languageIndices.length <= ++subCursor) {
                            subCursor = 0;
                        }
                    }
                    // Row 3 saves the new language and reloads texts at once. Only menuItems[2] is
                    // refreshed here, and the rest when screen 4 rebuilds them.
                    if (cursor == 3) {
                        language = subCursor;
                        saveData.setLanguage(language);
                        try {
                            recordStore = RecordStore.openRecordStore(storeName, false);
                            saveRecord(saveData);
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
                            stream = getClass().getResourceAsStream("/" + languageCodes[languageIndices[language]] + ".bin");
                            if (stream == null) {
                                // A missing file skips the rest of this pass and keeps the old
                                // texts.
                                continue;
                            }
                            data = readAll(stream);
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
                        menuItems[2] = texts[78];
                    }
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
            } else if (state == 29) {
                // First-run language list with key repeat. -11 or -7 exits.
                if (hasFlag(keysRepeated, 1) && --cursor < 0) {
                    cursor = languageIndices.length - 1;
                }
                if (hasFlag(keysRepeated, 2) && ++cursor > languageIndices.length - 1) {
                    cursor = 0;
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(exitCommand, this);
                }
                if (hasFlag(keysRepeated, 65536) || hasFlag(keysRepeated, 262144)) {
                    // Saving the choice and returning to state 0 repeats loading step 0. The store
                    // now exists, so createNewSave is false and loading continues to step 10.
                    language = cursor;
                    saveData.setLanguage(language);
                    try {
                        recordStore = RecordStore.openRecordStore(storeName, false);
                        saveRecord(saveData);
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
                // Left and right change the tab within 0..2 and jump to its first page. Up and
                // down move within the tab.
                if (hasFlag(keysRepeated, 8)) {
                    if (++page > 2) {
                        page = 2;
                    }
                    pageFirst = pageStarts[page];
                    pageLast = pageStarts[page + 1] - 1;
                    selectedItem = pageFirst;
                }
                if (hasFlag(keysRepeated, 4)) {
                    if (--page < 0) {
                        page = 0;
                    }
                    pageFirst = pageStarts[page];
                    pageLast = pageStarts[page + 1] - 1;
                    selectedItem = pageFirst;
                }
                if (hasFlag(keysRepeated, 2) && ++selectedItem > pageLast) {
                    selectedItem = pageLast;
                }
                if (hasFlag(keysRepeated, 1) && --selectedItem < pageFirst) {
                    selectedItem = pageFirst;
                }
                // subCursor cycles through 4096 in 16 passes.
                if ((subCursor += 256) >= 4096) {
                    subCursor -= 4096;
                }
                if (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288)) {
                    commandAction(backCommand, this);
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
            } else if (state == 19) {
                // Fire, -6, -7 or -11 returns to the main menu.
                if (hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 524288) || hasFlag(keysPressed, 1048576)
                        || hasFlag(keysPressed, 262144)) {
                    state = 4;
                }
                if (hasFlag(keysPressed, 2097152)) {
                    loadText(++language);
                }
            } else if (state == 27) {
                // Shutdown. quitRequested makes the next pass quit and lets paint dispose
                // graphics3D. The loop below waits for a running paint before resources are
                // disposed.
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
                    // A player that failed to load is null, and the exception from close() is
                    // caught.
                    try {
                        players[i].close();
                    } catch (Exception ignored) {
                    }
                }
            } else if (state == 0) {
                // Soft keys may exit once loadStep reaches 10.
                if (10 <= loadStep && (hasFlag(keysPressed, 1048576) || hasFlag(keysPressed, 524288))) {
                    commandAction(exitCommand, this);
                }
                try {
                    if (loadStep == 0) {
                        try {
                            try {
                                // openRecordStore with false throws when the store is missing,
                                // which marks a first run.
                                recordStore = RecordStore.openRecordStore(storeName, false);
                                createNewSave = false;
                            } catch (Exception ex) {
                                createNewSave = true;
                            }
                            saveData = new SaveData();
                            if (createNewSave) {
                                // A new store gets a default record. As the first record of a
                                // fresh store it has id 1, which getRecord(1) reads.
                                recordStore = RecordStore.openRecordStore(storeName, true);
                                byte[] record = saveData.toByteArray();
                                recordStore.addRecord(record, 0, record.length);
                            }
                            loadSettings(recordStore.getRecord(1));
                            // Copies the loaded values back into saveData, so later saves keep
                            // them.
                            saveData.setCleared(clearedFlags);
                            saveData.setHighScores(bestScores);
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
                            // language is a list position, mapped to a file code through
                            // languageIndices.
                            stream = getClass().getResourceAsStream("/" + languageCodes[languageIndices[language]] + ".bin");
                            if (stream == null) {
                                // A missing file moves to the next language and retries on the
                                // next pass, with loadStep still 0. After the last one it shows
                                // the error screen.
                                language++;
                                if (languageIndices.length <= language) {
                                    state = 25;
                                }
                                continue;
                            }
                            data = readAll(stream);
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
                        // Any failure at this step shows the error screen.
                        if (loadError) {
                            cursor = 0;
                            state = 25;
                            continue;
                        }
                        // A first run goes to the language list before the rest of loading.
                        if (createNewSave) {
                            state = 28;
                        } else {
                            loadStep = 10;
                        }
                    } else if (loadStep == 10) {
                        // The commands need texts, so they are made after the strings load.
                        exitCommand = new Command(texts[24], Command.SCREEN, 0);
                        backCommand = new Command(texts[7], Command.SCREEN, 7);
                        abortCommand = new Command(texts[84], Command.SCREEN, 7);
                        retryCommand = new Command(texts[88], Command.SCREEN, 7);
                        InputStream stream = null;
                        // createImage throws for a missing file, which the outer catch turns into
                        // the error screen.
                        for (int i = 0; i < 16; i++) {
                            repaint();
                            images[i] = Image.createImage("/" + imageNames[i] + ".GIF");
                        }
                        for (int i = 0; i < 4; i++) {
                            figures[i] = new Figure("/" + figureNames[i] + ".MBAC");
                        }
                        // A sound that fails to load leaves its player null.
                        for (int i = 0; i < 4; i++) {
                            try {
                                stream = getClass().getResourceAsStream("/" + fseFileNames[i] + ".mid");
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
                        // Reads only planes[0]. PDT layout, big-endian: weaponFlags and kind
                        // bytes, 20 name bytes, gun and missile damage bytes, four speeds, three
                        // turn rates, then acceleration, minimum speed and armor as ints.
                        InputStream stream = null;
                        for (int i = 0; i < 1; i++) {
                            byte[] data = null;
                            repaint();
                            MissionSlot slot = new MissionSlot();
                            planes[i] = slot;
                            try {
                                stream = getClass().getResourceAsStream("/" + pdtFileNames[i] + ".PDT");
                                data = readAll(stream);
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
                        // Three missions are loaded in order. A missing file or a loadMission
                        // failure reaches the outer catch and the error screen.
                        for (int i = 0; i < 3; i++) {
                            byte[] data = null;
                            repaint();
                            InputStream stream = getClass().getResourceAsStream("/" + pmmFileNames[i] + ".BIN");
                            try {
                                data = readAll(stream);
                            } catch (Exception ignored) {
                            } finally {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception ignored) {
                                }
                                mapDataArray[i] = loadMission(data);
                            }
                        }
                        // The last four images load after the missions.
                        for (int i = 16; i < 20; i++) {
                            repaint();
                            images[i] = Image.createImage("/" + imageNames[i] + ".GIF");
                        }
                        loadStep = 40;
                    } else if (40 <= loadStep) {
                        // one texture per step
                        int index = (loadStep - 40) / 5;
                        // Example: loadStep 55 loads texture 3 and becomes 60. At 80 the index is
                        // 8, so loading ends with loadStep 100 and state 1. A texture that fails
                        // only prints its stack trace.
                        if (index < 8) {
                            repaint();
                            try {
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
                // Runs once, on the pass that finishes loading.
                if (state == 1) {
                    random = new Random(System.currentTimeMillis());
                    for (int i = 0; i < 4; i++) {
                        quadCorners[i] = new Vector3D();
                    }
                    for (int i = 0; i < 9; i++) {
                        gridVectors[i] = new Vector3D();
                    }
                    // Background corners at ±164 in x and y.
                    quadCorners[0].x = -164;
                    quadCorners[0].y = 164;
                    quadCorners[1].x = -164;
                    quadCorners[1].y = -164;
                    quadCorners[2].x = 164;
                    quadCorners[2].y = -164;
                    quadCorners[3].x = 164;
                    quadCorners[3].y = 164;
                    System.arraycopy(commandHeader, 0, particleCommands, 0, commandHeader.length);
                    System.arraycopy(commandFooter, 0, particleCommands, 99, commandFooter.length);
                    for (int i = 0; i < 96; i++) {
                        // Math.abs of a remainder by 32768 gives 0..32767, so each coordinate
                        // starts in -16384..16383, the range that wrapCoord keeps.
                        particleCommands[3 + i] = Math.abs(random.nextInt() % 32768) - 16384;
                        skyVertices[i] = particleCommands[3 + i];
                    }
                    // Thirteen shot slots of 4 ints and 2 vectors each, and sixteen effect slots
                    // of 2 ints and 1 vector each.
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
                    // Figure i gets texture i.
                    for (int i = 0; i < 4; i++) {
                        if (figures[i] != null) {
                            figures[i].setTexture(textures[i]);
                        }
                    }
                    activeTextures[1] = textures[7];
                    activeTextures[2] = textures[5];
                    activeTextures[3] = textures[6];
                    // cameraTrans stays fixed from here on.
                    cameraTrans.lookAt(eyePos, cameraLook, cameraUp);
                }
                // Sets fireFlag again, so the next loading pass starts without waiting.
                pollInput(0, 0);
                pollInput(3, 0);
            } else if (state == 25) {
                // Up or down, mask 3, sets cursor. Fire or -6 quits.
                if (hasFlag(keysPressed, 3)) {
                    cursor = 1;
                }
                if (hasFlag(keysPressed, 65536) || hasFlag(keysPressed, 262144)) {
                    quitRequested = true;
                }
            }
            if (state != stateBefore) {
                continue;
            }
            // Runs only when the state held for the whole pass. serviceRepaints waits for the
            // pending paint before the next pass begins.
            repaint();
            serviceRepaints();
            // Requests a garbage collection on every pass.
            System.gc();
        }
    }

    /**
     * Plane stats read from a PDT file in load step 20. Bit 0 of weaponFlags gives the gun and bit
     * 1 missiles, speeds is indexed by throttle 0..3, turnRates[0] is the pitch rate and
     * turnRates[2] the roll rate.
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

    /**
     * Draws the current screen into backBuffer, then copies it to the canvas. Flight and result
     * screens draw the background quad, the ground, sprites in a first pass and models in a
     * second, then the HUD. Menu screens draw the background, the sky particles and the plane,
     * then their own panel. Unhandled states draw the error screen and switch to state 25. Nothing
     * is drawn while the canvas is hidden.
     */
    public void paint(Graphics graphics) {
        if (!active) {
            return;
        }
        painting = true;
        // Clears the game area once after each show.
        if (firstPaint) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(-xBase, -yBase, 176, 220);
            firstPaint = false;
        }
        // Line heights depend on the language: entries 5 and above of languageCodes get one pixel
        // more.
        if (languageIndices[language] >= 5) {
            smallPlainHeight = 18;
            mediumPlainHeight = 18;
            largePlainHeight = 22;
            smallBoldHeight = 18;
            mediumBoldHeight = 18;
            largeBoldHeight = 22;
        } else {
            smallPlainHeight = 17;
            mediumPlainHeight = 17;
            largePlainHeight = 21;
            smallBoldHeight = 17;
            mediumBoldHeight = 17;
            largeBoldHeight = 21;
        }
        // Each paint starts from a black, unclipped back buffer.
        backGraphics.setFont(largePlainFont);
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 176, 220);
        backGraphics.setClip(0, 0, 176, 220);
        if (state == 23 || state == 24) {
            // World down, turned into view space, gives the light direction.
            tempVector = viewTrans.transform(new Vector3D(0, -4096, 0));
            light.setParallelLightDirection(tempVector);
            light.setParallelLightIntensity(4096);
            light.setAmbientIntensity(3481);
            effect.setTransparency(true);
            figureLayout.setCenter(88, 110);
            effect.setLight(light);
            figureLayout.setParallelSize(176, 220);
            figureLayout.setAffineTrans(cameraTrans);
            try {
                graphics3D.bind(backGraphics);
                // The background quad uses the fixed cameraTrans, so it stays in screen space, and
                // updateGround scrolls its texture.
                graphics3D.renderPrimitives(activeTextures[0], 0, 0, figureLayout, effect, 67121152, 4, backgroundVertices, backgroundNormals, backgroundTexCoords, backgroundColors);
                graphics3D.flush();
            } catch (Exception exception) {
                exception.printStackTrace();
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
                graphics3D.dispose();
                graphics3D = new Graphics3D();
                graphics3D.bind(backGraphics);
            } finally {
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
            }
            // Near plane 1, far plane 30000, angle 683 in 4096 units per turn.
            figureLayout.setPerspective(1, 30000, 683);
            tempVector.x = 0;
            tempVector.y = 0;
            tempVector.z = 4096;
            workTrans.setIdentity();
            rotateTransZ(workTrans, camRot.z);
            rotateTransX(workTrans, camRot.x);
            rotateTransY(workTrans, camRot.y);
            tempVector = workTrans.transform(tempVector);
            // The ground is skipped when the camera pitch is between 2390 and 3754 or the camera
            // is at 19600 or higher. Its offset repeats every 5000 units in x and z, so the tiled
            // model follows the camera, and it sits 500 units below y 0.
            if ((camRot.x > 3754 || camRot.x < 2390) && camPos.y < 19600) {
                groundTrans.setIdentity();
                groundTrans.m03 = -camPos.x % 5000;
                groundTrans.m13 = -camPos.y - 500;
                groundTrans.m23 = -camPos.z % 5000;
                groundTrans.mul(viewTrans, groundTrans);
                figureLayout.setAffineTrans(groundTrans);
                try {
                    graphics3D.bind(backGraphics);
                    graphics3D.renderFigure(figures[1], 0, 0, figureLayout, effect);
                    graphics3D.flush();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    try {
                        graphics3D.release(backGraphics);
                    } catch (Exception _ex) {
                    }
                    graphics3D.dispose();
                    graphics3D = new Graphics3D();
                    graphics3D.bind(backGraphics);
                } finally {
                    try {
                        graphics3D.release(backGraphics);
                    } catch (Exception _ex) {
                    }
                }
            }
            // Bound once for both passes. Each draw rebinds after a failure.
            graphics3D.bind(backGraphics);
            // first pass: sky and sprites, second pass: figures
            int pass = 1;
            for (int round = 0; round < 2; round++) {
                if (pass == 0) {
                    effect.setLight(light);
                    figureLayout.setAffineTrans(cockpitTrans);
                    try {
                        // The player's plane, at cockpitTrans.
                        graphics3D.renderFigure(figures[0], 0, 0, figureLayout, effect);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                        graphics3D.dispose();
                        graphics3D = new Graphics3D();
                        graphics3D.bind(backGraphics);
                    }
                    for (int n = 0; n < mission.enemyCount; n++) {
                        // mission.enemies holds 28 ints per object, and field 18 selects which
                        // objects are drawn. Values 1..4 are rendered here, while the radar and the
                        // target arrow only use 1..3.
                        if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3 || mission.enemies[n * 28 + 18] == 4) {
                            // Objects within 30000 units, whose square is 900000000, are drawn
                            // relative to the camera. Moving flying objects get a half turn about
                            // y before their roll, pitch and heading, and still ones are drawn
                            // unrotated.
                            int dx = mission.enemyVectors[n * 2 + 0].x - camPos.x;
                            int dy = mission.enemyVectors[n * 2 + 0].y - camPos.y;
                            int dz = mission.enemyVectors[n * 2 + 0].z - camPos.z;
                            if ((long) dx * dx + (long) dy * dy + (long) dz * dz < 900000000L) {
                                workTrans.setIdentity();
                                if (mission.enemies[n * 28 + 6] == 1) {
                                    if (mission.enemies[n * 28 + 12] != 0) {
                                        rotateTransY(workTrans, 2048);
                                        rotateTransZ(workTrans, mission.enemies[n * 28 + 23]);
                                        rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                                        rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                                    }
                                } else {
                                    rotateTransX(workTrans, mission.enemies[n * 28 + 21]);
                                    rotateTransY(workTrans, mission.enemies[n * 28 + 22]);
                                }
                                workTrans.m03 = dx;
                                workTrans.m13 = dy;
                                workTrans.m23 = dz;
                                workTrans.mul(viewTrans, workTrans);
                                figureLayout.setAffineTrans(workTrans);
                                try {
                                    // figures has four entries, so fields 10 here and 6 of
                                    // mission.obstacles must be 0 or 1 to pick figures[2] or
                                    // figures[3].
                                    graphics3D.renderFigure(figures[2 + mission.enemies[n * 28 + 10]], 0, 0, figureLayout, effect);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    try {
                                        graphics3D.release(backGraphics);
                                    } catch (Exception _ex) {
                                    }
                                    graphics3D.dispose();
                                    graphics3D = new Graphics3D();
                                    graphics3D.bind(backGraphics);
                                }
                            }
                        }
                    }
                    // mission.obstacles holds 8 ints per entry: 0..2 position, 3..5 rotation about
                    // X, Y and Z, and 6 the model offset. mission.settings[3] gives how many
                    // entries are used.
                    for (int k = 0; k < mission.settings[3]; k++) {
                        // Obstacles use the same distance cut and the same camera-relative
                        // placement.
                        int dx = mission.obstacles[k * 8 + 0] - camPos.x;
                        int dy = mission.obstacles[k * 8 + 1] - camPos.y;
                        int dz = mission.obstacles[k * 8 + 2] - camPos.z;
                        if ((long) dx * dx + (long) dy * dy + (long) dz * dz < 900000000L) {
                            workTrans.setIdentity();
                            rotateTransZ(workTrans, mission.obstacles[k * 8 + 5]);
                            rotateTransX(workTrans, mission.obstacles[k * 8 + 3]);
                            rotateTransY(workTrans, mission.obstacles[k * 8 + 4]);
                            workTrans.m03 = dx;
                            workTrans.m13 = dy;
                            workTrans.m23 = dz;
                            workTrans.mul(viewTrans, workTrans);
                            figureLayout.setAffineTrans(workTrans);
                            try {
                                graphics3D.renderFigure(figures[2 + mission.obstacles[k * 8 + 6]], 0, 0, figureLayout, effect);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                try {
                                    graphics3D.release(backGraphics);
                                } catch (Exception _ex) {
                                }
                                graphics3D.dispose();
                                graphics3D = new Graphics3D();
                                graphics3D.bind(backGraphics);
                            }
                        }
                    }
                    // Sprites are drawn without lighting.
                    effect.setLight(null);
                } else {
                    // renderBuffer records each sprite's command words, while the draws themselves
                    // use the separate vertex arrays.
                    int j = 0;
                    renderBuffer[j++] = -33554431;
                    figureLayout.setAffineTrans(viewTrans);
                    // Sky particles are drawn only at an altitude of 9000 or more.
                    if (playerPosition.y >= 9000) {
                        // Copies particleCommands without its first and last entries. j then moves on
                        // by the same count.
                        System.arraycopy(particleCommands, 1, renderBuffer, j, particleCommands.length - 2);
                        j += particleCommands.length - 2;
                        graphics3D.renderPrimitives(activeTextures[1], 0, 0, figureLayout, effect, 83890240, 32, skyVertices, skyNormals, skyTexCoords, skyColors);
                    }
                    // Effects within 30000 units are drawn. Type 1 is 3000 wide and type 0 is 600,
                    // and both switch to texture u 0 for their last 2 passes. Types 2 and 3 are
                    // 400 and 600 wide and use the other command value.
                    for (int fx = 0; fx < 16; fx++) {
                        if (effectData[fx * 2 + 1] > 0) {
                            effectEntry[2] = effectPositions[fx].x - camPos.x;
                            effectEntry[3] = effectPositions[fx].y - camPos.y;
                            effectEntry[4] = effectPositions[fx].z - camPos.z;
                            effectVertices[0] = effectEntry[2];
                            effectVertices[1] = effectEntry[3];
                            effectVertices[2] = effectEntry[4];
                            if ((long) effectEntry[2] * effectEntry[2] + (long) effectEntry[3] * effectEntry[3] + (long) effectEntry[4] * effectEntry[4] < 900000000L) {
                                if (effectData[fx * 2 + 0] == 1) {
                                    effectEntry[1] = 83955776;
                                    effectEntry[5] = 3000;
                                    effectEntry[6] = 3000;
                                    if (effectData[fx * 2 + 1] > 2) {
                                        effectEntry[8] = 64;
                                    } else {
                                        effectEntry[8] = 0;
                                    }
                                    effectCommand = 83890240;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[fx * 2 + 0] == 0) {
                                    effectEntry[1] = 83955776;
                                    effectEntry[5] = 600;
                                    if (effectData[fx * 2 + 1] > 2) {
                                        effectEntry[8] = 64;
                                    } else {
                                        effectEntry[8] = 0;
                                    }
                                    effectEntry[6] = 600;
                                    effectCommand = 83890240;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[fx * 2 + 0] == 2) {
                                    effectEntry[1] = 83955808;
                                    effectEntry[5] = 400;
                                    effectEntry[6] = 400;
                                    effectEntry[8] = 0;
                                    effectCommand = 83890272;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[fx * 2 + 0] == 3) {
                                    effectEntry[1] = 83955808;
                                    effectEntry[5] = 600;
                                    effectEntry[6] = 600;
                                    effectEntry[8] = 0;
                                    effectCommand = 83890272;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                }
                                // The right texture edge is 63 past the left edge.
                                effectEntry[10] = effectEntry[8] + 63;
                                effectTexCoords[5] = effectTexCoords[3] + 63;
                                System.arraycopy(effectEntry, 0, renderBuffer, j, effectEntry.length);
                                j += effectEntry.length;
                                graphics3D.renderPrimitives(activeTextures[2], 0, 0, figureLayout, effect, effectCommand, 1, effectVertices, effectNormals, effectTexCoords, effectColors);
                            }
                        }
                    }
                    // The flare blinks: it is drawn only on paints where deathTimer is odd.
                    if (deathTimer > 0 && (deathTimer & 1) == 1) {
                        // The flare sits 300 units ahead of the camera, placed by pitch and
                        // heading.
                        tempVector.x = 0;
                        tempVector.y = 0;
                        tempVector.z = 300;
                        workTrans.setIdentity();
                        rotateTransX(workTrans, camRot.x);
                        rotateTransY(workTrans, camRot.y);
                        tempVector = workTrans.transform(tempVector);
                        flareEntry[5] = 240;
                        flareEntry[2] = tempVector.x;
                        flareEntry[3] = tempVector.y;
                        flareEntry[4] = tempVector.z;
                        flareVertices[0] = flareEntry[2];
                        flareVertices[1] = flareEntry[3];
                        flareVertices[2] = flareEntry[4];
                        System.arraycopy(flareEntry, 0, renderBuffer, j, flareEntry.length);
                        j += flareEntry.length;
                        graphics3D.renderPrimitives(activeTextures[2], 0, 0, figureLayout, effect, 83890240, 1, flareVertices, flareNormals, flareTexCoords, flareColors);
                    }
                    for (int s = 0; s < 13; s++) {
                        if (shotData[s * 4 + 1] > 0) {
                            // Straight shots draw as a line from their position to one step ahead,
                            // and missiles draw as sprites. Both are culled at 30000 units from
                            // the camera.
                            if (shotData[s * 4 + 0] != 1 && shotData[s * 4 + 0] != 3) {
                                shotLineEntry[1] = shotVectors[s * 2 + 0].x - camPos.x;
                                shotLineEntry[2] = shotVectors[s * 2 + 0].y - camPos.y;
                                shotLineEntry[3] = shotVectors[s * 2 + 0].z - camPos.z;
                                shotLineEntry[4] = shotVectors[s * 2 + 0].x + shotVectors[s * 2 + 1].x - camPos.x;
                                shotLineEntry[5] = shotVectors[s * 2 + 0].y + shotVectors[s * 2 + 1].y - camPos.y;
                                shotLineEntry[6] = shotVectors[s * 2 + 0].z + shotVectors[s * 2 + 1].z - camPos.z;
                                shotLineVertices[0] = shotLineEntry[1];
                                shotLineVertices[1] = shotLineEntry[2];
                                shotLineVertices[2] = shotLineEntry[3];
                                shotLineVertices[3] = shotLineEntry[4];
                                shotLineVertices[4] = shotLineEntry[5];
                                shotLineVertices[5] = shotLineEntry[6];
                                if ((long) shotLineEntry[4] * shotLineEntry[4] + (long) shotLineEntry[5] * shotLineEntry[5] + (long) shotLineEntry[6] * shotLineEntry[6] < 900000000L) {
                                    System.arraycopy(shotLineEntry, 0, renderBuffer, j, shotLineEntry.length);
                                    j += shotLineEntry.length;
                                    graphics3D.renderPrimitives(activeTextures[3], 0, 0, figureLayout, effect, 33555456, 1, shotLineVertices, shotLineNormals, shotLineTexCoords, shotLineColors);
                                }
                            } else {
                                shotSpriteEntry[2] = shotVectors[s * 2 + 0].x - camPos.x;
                                shotSpriteEntry[3] = shotVectors[s * 2 + 0].y - camPos.y;
                                shotSpriteEntry[4] = shotVectors[s * 2 + 0].z - camPos.z;
                                shotSpriteVertices[0] = shotSpriteEntry[2];
                                shotSpriteVertices[1] = shotSpriteEntry[3];
                                shotSpriteVertices[2] = shotSpriteEntry[4];
                                if ((long) shotSpriteEntry[2] * shotSpriteEntry[2] + (long) shotSpriteEntry[3] * shotSpriteEntry[3] + (long) shotSpriteEntry[4] * shotSpriteEntry[4] < 900000000L) {
                                    System.arraycopy(shotSpriteEntry, 0, renderBuffer, j, shotSpriteEntry.length);
                                    j += shotSpriteEntry.length;
                                    graphics3D.renderPrimitives(activeTextures[3], 0, 0, figureLayout, effect, 83890240, 1, shotSpriteVertices, shotSpriteNormals, shotSpriteTexCoords, shotSpriteColors);
                                }
                            }
                        }
                    }
                    // Closes the command list when anything was added.
                    if (j > 1) {
                        renderBuffer[j] = -2113929216;
                        j++;
                        renderBuffer[j] = Integer.MIN_VALUE;
                    }
                }
                pass ^= 1;
            }
            graphics3D.flush();
            graphics3D.release(backGraphics);
            // One white frame after a hit.
            if (damaged) {
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(0, 0, 176, 220);
                damaged = false;
            }
            // A full turn of heading maps to 128 pixels of the strip. Example: heading 1024 gives
            // (29 - 32) & 127 = 125.
            int compassOffset = 29 + (-playerAngles.y >> 5) & 0x7f;
            // The compass window is 70 pixels wide at x=53. When it runs past the strip's right
            // edge it is drawn in two clipped pieces. Example: offset 100 gives firstWidth = 28, so
            // the strip's last 28 pixels are drawn first and its first 42 pixels fill the rest.
            if (compassOffset + 70 > 128) {
                int firstWidth = 128 - compassOffset;
                backGraphics.setClip(53, 9, firstWidth, 10);
                backGraphics.drawImage(images[3], 53 - compassOffset, 9, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(53 + firstWidth, 9, 70 - firstWidth, 10);
                backGraphics.drawImage(images[3], 53 + firstWidth, 9, Graphics.TOP | Graphics.LEFT);
            } else {
                backGraphics.setClip(53, 9, 70, 10);
                backGraphics.drawImage(images[3], 53 - compassOffset, 9, Graphics.TOP | Graphics.LEFT);
            }
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.drawImage(images[2], 176 - images[2].getWidth() >> 1, 3, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(images[5], 3, 220 - images[5].getHeight(), Graphics.TOP | Graphics.LEFT);
            // The altitude tape repeats every 32 pixels, moving one pixel per 200 units, and wraps
            // in two pieces as the compass does.
            int altitudeOffset = 1 - playerPosition.y / 200 & 0x1f;
            if (altitudeOffset + 30 > 32) {
                int firstHeight = 32 - altitudeOffset;
                backGraphics.setClip(140, 169, 12, firstHeight - 4);
                backGraphics.drawImage(images[1], 140, 165 - altitudeOffset, Graphics.TOP | Graphics.LEFT);
                backGraphics.setClip(140, 165 + firstHeight, 12, altitudeOffset);
                backGraphics.drawImage(images[1], 140, 165 + firstHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                backGraphics.setClip(140, 169, 12, 26);
                backGraphics.drawImage(images[1], 140, 165 - altitudeOffset, Graphics.TOP | Graphics.LEFT);
            }
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.drawImage(images[0], 176 - images[0].getWidth() - 4, 220 - images[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            // Speed shown with three digit images. Only the last three digits are shown.
            for (int rest = speed, digit = 2; digit >= 0; digit--) {
                backGraphics.drawImage(images[6 + rest % 10], 10 + digit * 14, 187, Graphics.TOP | Graphics.LEFT);
                rest /= 10;
            }
            // Altitude is shown as (y + 2) / 3 in five digits. Example: y 3000 shows 01000.
            for (int rest = (playerPosition.y + 2) / 3, digit = 4; digit >= 0; digit--) {
                backGraphics.drawImage(images[6 + rest % 10], 121 + digit * 10, 206, Graphics.VCENTER | Graphics.LEFT);
                rest /= 10;
            }
            backGraphics.drawImage(images[4], 2, 2, Graphics.TOP | Graphics.LEFT);
            backGraphics.setColor(0xff0000);
            // radar
            for (int n = 0; n < mission.enemyCount; n++) {
                if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3) {
                    // Same distance scale as the enemy AI. A dist under 15 plots a dot inside the
                    // radar. bearing adds 1024, so a target dead ahead plots straight up.
                    int dz = (mission.enemyVectors[n * 2 + 0].z - playerPosition.z) / 10;
                    int dx = (mission.enemyVectors[n * 2 + 0].x - playerPosition.x) / 10;
                    long distSq = (long) dz * dz + (long) dx * dx;
                    if (distSq > 0x7fffffffL) {
                        distSq = 0x7fffffffL;
                    }
                    int dist = Util3D.sqrt((int) distSq) / 187 / 2;
                    if (dist >= 8) {
                        dist -= dist - 8 >> 1;
                    }
                    int bearing = lookupTrig(dx, dz) - playerAngles.y + 1024;
                    if (dist < 15) {
                        int dotX = (Util3D.cos(bearing) * dist >> 12) + 16;
                        int dotY = -(Util3D.sin(bearing) * dist >> 12) + 16;
                        // The dot turns yellow only for the locked target, while weaponMode is 1 and
                        // the cooldown has run out.
                        if (n == lockedTarget && weaponMode == 1 && missileCooldown == 0) {
                            backGraphics.setColor(0xffff00);
                        } else {
                            backGraphics.setColor(0xff0000);
                        }
                        // Scales the 15-unit radius to 22 pixels.
                        dotX = (dotX * 22) / 15;
                        dotY = (dotY * 22) / 15;
                        backGraphics.fillRect(dotX + 1, dotY + 1, 2, 2);
                    } else {
                        // Farther targets show as a red triangle on a 22-pixel ring around (23,
                        // 23), turned by the bearing.
                        int arrowX = (Util3D.cos(bearing) * 22 >> 12) + 23;
                        int arrowY = -(Util3D.sin(bearing) * 22 >> 12) + 23;
                        int xs[] = {
                            0, -5, 5
                        };
                        int ys[] = {
                            -4, 0, 0
                        };
                        workTrans.setIdentity();
                        rotateTransZ(workTrans, -bearing + 1024);
                        for (int corner = 0; corner < 3; corner++) {
                            tempVector.x = xs[corner];
                            tempVector.y = ys[corner];
                            tempVector.z = 0;
                            tempVector = workTrans.transform(tempVector);
                            xs[corner] = tempVector.x + arrowX + 2;
                            ys[corner] = tempVector.y + arrowY + 2;
                        }

                        backGraphics.setColor(0xff0000);
                        backGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
                    }
                }
            }

            backGraphics.setFont(smallPlainFont);
            backGraphics.setColor(255, 0, 0);
            // timeLeft is in milliseconds and is shown as mm:ss. Example: 125000 gives 02:05.
            int seconds = timeLeft / 1000;
            String time = padZero(seconds / 60, 2) + ":" + padZero(seconds % 60, 2);
            backGraphics.drawString(time, 88, 3 + images[2].getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
            // The lock label is shown only when both low bits of plane.weaponFlags are set.
            if ((plane.weaponFlags & 3) == 3) {
                if (weaponMode == 0) {
                    backGraphics.drawString(texts[101], 176, 2 + smallPlainHeight * 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    backGraphics.setColor(0, 191, 0);
                    // In lock mode a green box is drawn behind texts[102]. The label is red when
                    // missileCount is 0 and the lock cooldown is 0, and black otherwise.
                    backGraphics.fillRect(176 - smallPlainFont.stringWidth(texts[102]) - 1, 2 + smallPlainHeight * 2, smallPlainFont.stringWidth(texts[102]), smallPlainHeight);
                    if (missileCount == 0 && missileCooldown == 0) {
                        backGraphics.setColor(255, 0, 0);
                    } else {
                        backGraphics.setColor(0, 0, 0);
                    }
                    backGraphics.drawString(texts[102], 176, 2 + smallPlainHeight * 2, Graphics.TOP | Graphics.RIGHT);
                    backGraphics.setColor(255, 0, 0);
                }
            }
            // Negative scores are shown as 0.
            int shown = score;
            if (shown < 0) {
                shown = 0;
            }
            backGraphics.drawString(padLeft(shown, 3) + texts[82], 176, 2, Graphics.TOP | Graphics.RIGHT);
            if (hitPoints > 0) {
                // Integrity is shown as the percentage of plane.armor not yet taken, so plane.armor
                // must be non-zero. Example: damage 30 of 120 gives 75, drawn in yellow. Values
                // are capped at 99 so they fit the two-digit field.
                int damage = 100 - (hitPoints * 100) / plane.armor;
                if (damage > 99) {
                    damage = 99;
                }
                if (damage <= 50) {
                    backGraphics.setColor(255, 255, 255);
                } else if (damage <= 80) {
                    backGraphics.setColor(255, 255, 0);
                } else {
                    backGraphics.setColor(255, 0, 0);
                }

                backGraphics.drawString(texts[22] + " " + padLeft(damage, 2) + "%", 176, 2 + smallPlainHeight, Graphics.TOP | Graphics.RIGHT);
                backGraphics.setColor(255, 0, 0);
            }
            if (message != null) {
                backGraphics.setFont(largeBoldFont);
                backGraphics.setColor(255, 0, 0);
                String text = message;
                // Up to three lines split at backslashes: the first above y 92, the second on it
                // and a third below.
                int split = text.indexOf("\\");
                if (split != -1) {
                    String first = text.substring(0, split);
                    String rest = text.substring(split + 1, text.length());
                    backGraphics.drawString(first, 88, 92 - smallPlainHeight, Graphics.BASELINE | Graphics.HCENTER);
                    int split2 = rest.indexOf("\\");
                    if (split2 != -1) {
                        String third = rest.substring(split2 + 1, rest.length());
                        rest = rest.substring(0, split2);
                        backGraphics.drawString(third, 88, 92 + smallPlainHeight, Graphics.BASELINE | Graphics.HCENTER);
                    }
                    backGraphics.drawString(rest, 88, 92, Graphics.BASELINE | Graphics.HCENTER);
                } else {
                    backGraphics.drawString(text, 88, 92, Graphics.BASELINE | Graphics.HCENTER);
                }
                // The timer counts paints, not passes.
                if (--messageTimer == 0) {
                    message = null;
                }
            }
            // arrow towards the nearest target when it is off screen
            long nearest = Long.MAX_VALUE;
            int target = -1;
            // The nearest target is picked from mission.enemyDistances, among objects whose field
            // 18 is 1..3. target stays -1 when there are none.
            for (int n = 0; n < mission.enemyCount; n++) {
                if (mission.enemies[n * 28 + 18] >= 1 && mission.enemies[n * 28 + 18] <= 3 && mission.enemyDistances[n] < nearest) {
                    nearest = mission.enemyDistances[n];
                    target = n;
                }
            }

            // The arrow is shown only when the target lies outside the lock cone around the
            // camera's direction. Its angle is the target direction in the camera's screen plane
            // minus the roll, and it sits on an ellipse 73 by 91 pixels around the centre.
            if (target != -1) {
                deltaVec.x = mission.enemyVectors[target * 2 + 0].x - camPos.x;
                deltaVec.y = mission.enemyVectors[target * 2 + 0].y - camPos.y;
                deltaVec.z = mission.enemyVectors[target * 2 + 0].z - camPos.z;
                if (deltaVec.x != 0 || deltaVec.y != 0 || deltaVec.z != 0) {
                    deltaVec.unit();
                    tempVector.x = 0;
                    tempVector.y = 0;
                    tempVector.z = 4096;
                    workTrans.setIdentity();
                    rotateTransZ(workTrans, camRot.z);
                    rotateTransX(workTrans, camRot.x);
                    rotateTransY(workTrans, camRot.y);
                    tempVector = workTrans.transform(tempVector);
                    if (deltaVec.x * tempVector.x + deltaVec.y * tempVector.y + deltaVec.z * tempVector.z < 13953925) {
                        workTrans.setIdentity();
                        rotateTransY(workTrans, -camRot.y);
                        rotateTransX(workTrans, -camRot.x);
                        deltaVec = workTrans.transform(deltaVec);
                        int xs[] = {
                            0, 8, 8
                        };
                        int ys[] = {
                            0, -7, 7
                        };
                        int angle = lookupTrig(deltaVec.y, deltaVec.x) - camRot.z & 0xfff;
                        int arrowX = -(Util3D.cos(angle) * 73 >> 12) + 88;
                        int arrowY = -(Util3D.sin(angle) * 91 >> 12) + 110;
                        workTrans.setIdentity();
                        rotateTransZ(workTrans, angle);
                        for (int corner = 0; corner < 3; corner++) {
                            tempVector.x = xs[corner];
                            tempVector.y = ys[corner];
                            tempVector.z = 0;
                            tempVector = workTrans.transform(tempVector);
                            xs[corner] = tempVector.x + arrowX;
                            ys[corner] = tempVector.y + arrowY;
                        }

                        backGraphics.setColor(0xff0000);
                        backGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
                    }
                }
            }
            // The centre reticle is shown when either low bit of plane.weaponFlags is set.
            if ((plane.weaponFlags & 3) != 0) {
                backGraphics.drawImage(images[18], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (state == 2 || state == 3 || state == 21 || state == 4 || state == 5 || state == 6 || state == 7 || state == 12 || state == 13 || state == 10 || state == 11 || state == 8 || state == 9 || state == 14 || state == 15 || state == 16 || state == 17) {
            tempVector = viewTrans.transform(new Vector3D(0, -4096, 0));
            light.setParallelLightDirection(tempVector);
            light.setParallelLightIntensity(4096);
            light.setAmbientIntensity(3481);
            effect.setTransparency(true);
            figureLayout.setCenter(88, 110);
            figureLayout.setParallelSize(176, 220);
            figureLayout.setAffineTrans(cameraTrans);
            try {
                graphics3D.bind(backGraphics);
                graphics3D.renderPrimitives(activeTextures[0], 0, 0, figureLayout, effect, 67121152, 4, backgroundVertices, backgroundNormals, backgroundTexCoords, backgroundColors);
                graphics3D.flush();
            } catch (Exception exception) {
                exception.printStackTrace();
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
                graphics3D.dispose();
                graphics3D = new Graphics3D();
                graphics3D.bind(backGraphics);
            } finally {
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
            }
            figureLayout.setPerspective(1, 30000, 683);
            int pass = 1;
            for (int round = 0; round < 2; round++) {
                if (pass == 0) {
                    // The player's plane, at the cockpitTrans from run's orbit update.
                    figureLayout.setAffineTrans(cockpitTrans);
                    effect.setLight(light);
                    try {
                        graphics3D.bind(backGraphics);
                        graphics3D.renderFigure(figures[0], 0, 0, figureLayout, effect);
                        graphics3D.flush();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        graphics3D.dispose();
                        graphics3D = new Graphics3D();
                        graphics3D.bind(backGraphics);
                    } finally {
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                    }
                    effect.setLight(null);
                } else {
                    int j = 0;
                    renderBuffer[j++] = -33554431;
                    // renderBuffer gets the particle words, while the draw reads skyVertices.
                    System.arraycopy(particleCommands, 1, renderBuffer, j, particleCommands.length - 2);
                    int end = j + (particleCommands.length - 2);
                    renderBuffer[end] = Integer.MIN_VALUE;
                    figureLayout.setAffineTrans(viewTrans);
                    try {
                        graphics3D.bind(backGraphics);
                        graphics3D.renderPrimitives(activeTextures[1], 0, 0, figureLayout, effect, 83890240, 32, skyVertices, skyNormals, skyTexCoords, skyColors);
                        graphics3D.flush();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                        graphics3D.dispose();
                        graphics3D = new Graphics3D();
                        graphics3D.bind(backGraphics);
                    } finally {
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                    }
                }
                pass ^= 1;
            }

            // Plane stats screen. Each line is drawn twice, first offset by one pixel in black as
            // a shadow, then in white.
            if (state == 21) {
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    String name = plane.name;
                    backGraphics.setFont(largePlainFont);
                    backGraphics.drawString(name, (176 - largePlainFont.stringWidth(name)) / 2 + shadow, 10 + shadow, Graphics.TOP | Graphics.LEFT);
                    backGraphics.setFont(smallPlainFont);
                    String hint = "(" + texts[85] + ")";
                    int split = hint.indexOf("\\");
                    if (split != -1) {
                        String first = hint.substring(0, split);
                        String second = hint.substring(split + 1, hint.length());
                        backGraphics.drawString(first, shadow + marginX, shadow + 220 - smallPlainHeight * 2 - marginY, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawString(second, shadow + marginX, shadow + 220 - smallPlainHeight - marginY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawString(hint, shadow + marginX, shadow + 220 - smallPlainHeight - marginY, Graphics.TOP | Graphics.LEFT);
                    }
                    int y = 220 - smallPlainHeight * 3 - marginY;
                    backGraphics.drawString(texts[17], shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                    // Grade from the gauge: 56 * gauge >> 12 is 0..56, over 49 is S, over 38 A,
                    // over 27 B, else C. Example: gauge 2048 gives 28, grade B.
                    int rating = (56 * armorGauge) >> 12;
                    String grade = rating > 49 ? "S" : rating > 38 ? "A" : rating > 27 ? "B" : "C";
                    backGraphics.drawString(grade, shadow + 176 - marginX, shadow + y, Graphics.TOP | Graphics.RIGHT);
                    y -= smallPlainHeight;
                    backGraphics.drawString(texts[6], shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                    rating = (56 * firepowerGauge) >> 12;
                    grade = rating > 49 ? "S" : rating > 38 ? "A" : rating > 27 ? "B" : "C";
                    backGraphics.drawString(grade, shadow + 176 - marginX, shadow + y, Graphics.TOP | Graphics.RIGHT);
                    y -= smallPlainHeight;
                    backGraphics.drawString(texts[92], shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                    rating = (56 * speedGauge) >> 12;
                    grade = rating > 49 ? "S" : rating > 38 ? "A" : rating > 27 ? "B" : "C";
                    backGraphics.drawString(grade, shadow + 176 - marginX, shadow + y, Graphics.TOP | Graphics.RIGHT);
                    y -= smallPlainHeight;
                    backGraphics.drawString(texts[98], shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                    rating = (56 * handlingGauge) >> 12;
                    grade = rating > 49 ? "S" : rating > 38 ? "A" : rating > 27 ? "B" : "C";
                    backGraphics.drawString(grade, shadow + 176 - marginX, shadow + y, Graphics.TOP | Graphics.RIGHT);
                    y -= smallPlainHeight;
                    // The missile label replaces the gun label when both bits are set.
                    if ((plane.weaponFlags & 1) != 0) {
                        grade = texts[34];
                    }
                    if ((plane.weaponFlags & 2) != 0) {
                        grade = texts[35];
                    }
                    backGraphics.drawString(grade, shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                    backGraphics.setColor(255, 255, 255);
                }

            }
            // Title screen: image 17 for languageIndices values 4..7 and image 16 otherwise, then
            // the prompt and the credits with a one-pixel shadow.
            if (state == 3) {
                if (languageIndices[language] == 4 || languageIndices[language] == 5 || languageIndices[language] == 6 || languageIndices[language] == 7) {
                    backGraphics.drawImage(images[17], 88, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    backGraphics.drawImage(images[16], 88, 0, Graphics.TOP | Graphics.HCENTER);
                }
                String prompt = texts[80];
                backGraphics.setFont(largeBoldFont);
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    backGraphics.drawString(prompt, shadow + 88, shadow + 110 + largePlainHeight, Graphics.TOP | Graphics.HCENTER);
                    backGraphics.setColor(255, 255, 255);
                }

                backGraphics.setFont(smallPlainFont);
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    backGraphics.drawString("(C)2004", shadow + marginX, shadow + 220 - marginY - smallPlainHeight, Graphics.BOTTOM | Graphics.LEFT);
                    backGraphics.drawString("Example Studio", shadow + 88, shadow + 220 - marginY, Graphics.BOTTOM | Graphics.HCENTER);
                    backGraphics.setColor(255, 255, 255);
                }

            }
            // Main menu. The chosen row is framed by < and > and drawn red.
            if (state >= 5 && state <= 7) {
                if (languageIndices[language] == 4 || languageIndices[language] == 5 || languageIndices[language] == 6 || languageIndices[language] == 7) {
                    backGraphics.drawImage(images[17], 88, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    backGraphics.drawImage(images[16], 88, 0, Graphics.TOP | Graphics.HCENTER);
                }
                for (int shadow = 1; shadow >= 0; shadow--) {
                    for (int item = 0; item < 5; item++) {
                        if (shadow == 1)
                            backGraphics.setColor(0, 0, 0);
                        else
                            backGraphics.setColor(255, 255, 255);
                        if (cursor == item) {
                            if (shadow == 0) {
                                backGraphics.setColor(255, 0, 0);
                            }
                            backGraphics.setFont(largeBoldFont);
                            backGraphics.drawString(" < " + menuItems[item] + " > ", shadow + 88, shadow + menuY + item * largePlainHeight, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            backGraphics.setFont(largeBoldFont);
                            backGraphics.drawString(menuItems[item], shadow + 88, shadow + menuY + item * largePlainHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    backGraphics.setFont(mediumBoldFont);
                    if (shadow == 1)
                        backGraphics.setColor(0, 0, 0);
                    else
                        backGraphics.setColor(255, 255, 255);
                    String hint = texts[50];
                    int split = hint.indexOf("\\");
                    if (split != -1) {
                        String first = hint.substring(0, split);
                        String second = hint.substring(split + 1, hint.length());
                        backGraphics.drawString(first, marginX, shadow + 220 - marginY - smallPlainHeight, Graphics.BOTTOM | Graphics.LEFT);
                        backGraphics.drawString(second, marginX, shadow + 220 - marginY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        backGraphics.drawString(hint, marginX, shadow + 220 - marginY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }

            } else if (state == 17) {
                // Striped panel: every second line from (0, line - 176) to (176, line), clipped to
                // the panel, gives diagonal stripes.
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                for (int line = 0; line < 396; line++) {
                    if (0 == line % 2) {
                        backGraphics.drawLine(0, line - 176, 176, line);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(largePlainFont);
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    backGraphics.drawString(menuItems[0], shadow + 88, shadow + marginY, Graphics.TOP | Graphics.HCENTER);
                    backGraphics.setColor(255, 255, 255);
                }

                int top = contentTop + smallPlainHeight;
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    int y = top;
                    backGraphics.setFont(largeBoldFont);
                    backGraphics.drawString(texts[64], 88, shadow + y, Graphics.TOP | Graphics.HCENTER);
                    y += largePlainHeight;
                    // The plane line is underlined by a 2-pixel bar 10 pixels wider than the text.
                    String planeLine = texts[76] + ": " + plane.name;
                    backGraphics.drawString(planeLine, 88, shadow + y, Graphics.TOP | Graphics.HCENTER);
                    y += largePlainHeight;
                    backGraphics.fillRect(shadow + (176 - (largePlainFont.stringWidth(planeLine) + 10) >> 1), y + 4, largePlainFont.stringWidth(planeLine) + 10, 2);
                    y += largePlainHeight;
                    String choices[] = {
                        texts[8], texts[72], texts[27]
                    };
                    backGraphics.setColor(0, 0, 0);
                    // The chosen difficulty row is red and framed by < and >.
                    for (int level = 0; level < 3; level++) {
                        if (shadow == 0) {
                            if (cursor == level) {
                                backGraphics.setColor(255, 0, 0);
                            } else {
                                backGraphics.setColor(255, 255, 255);
                            }
                        }
                        backGraphics.drawString(cursor != level ? choices[level] : "< " + choices[level] + " >", 88, shadow + y, Graphics.TOP | Graphics.HCENTER);
                        y += largePlainHeight;
                    }

                    backGraphics.setColor(255, 255, 255);
                }

            } else if (state == 9) {
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                for (int line = 0; line < 396; line++) {
                    if (0 == line % 2) {
                        backGraphics.drawLine(0, line - 176, 176, line);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(largePlainFont);
                backGraphics.setColor(255, 255, 255);
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    backGraphics.drawString(menuItems[1], shadow + 88, shadow + marginY, Graphics.TOP | Graphics.HCENTER);
                    backGraphics.setColor(255, 255, 255);
                }

                // table of best scores: frame thickness, inset and gap between rows
                int top = contentTop + smallPlainHeight;
                int rule = 2;
                int inset = 1;
                int gap = 3;
                backGraphics.setColor(0, 0, 0);
                String levels[] = {
                    texts[8], texts[72], texts[27]
                };
                // Each best-score row is largePlainHeight plus a 3-pixel gap high and is boxed by
                // 2-pixel rules. bestScores[cursor] needs cursor to be 0 or 1.
                for (int shadow = 1; shadow >= 0; shadow--) {
                    int left = marginX + inset;
                    int y = top;
                    backGraphics.fillRect(left + shadow, y + shadow, 176 - (marginX + inset) * 2, rule);
                    y += rule + gap;
                    for (int row = 0; row < 3; row++) {
                        int textX = left + (rule + inset);
                        String cell = levels[row];
                        backGraphics.setFont(largeBoldFont);
                        backGraphics.drawString(cell, textX + shadow, y + shadow, Graphics.TOP | Graphics.LEFT);
                        cell = bestScores[cursor][row] + texts[82];
                        backGraphics.setFont(largeBoldFont);
                        backGraphics.drawString(cell, 176 - textX + shadow, y + shadow, Graphics.TOP | Graphics.RIGHT);
                        left = marginX + inset;
                        y += largePlainHeight + gap;
                        backGraphics.fillRect(left + shadow, y + shadow, 176 - (marginX + inset) * 2, rule);
                        y += rule + gap;
                    }

                    int bottom = y - gap;
                    backGraphics.fillRect(marginX + inset + shadow, top + shadow, rule, bottom - top);
                    int rightRule = 176 - (marginX + inset + rule);
                    backGraphics.fillRect(rightRule + shadow, top + shadow, rule, bottom - top);
                    // The column divider leaves room for "100" plus the score label.
                    int divider = rightRule - (inset + rule + largeBoldFont.stringWidth("100" + texts[82]) + inset + rule);
                    backGraphics.fillRect(divider + shadow, top + shadow, rule, bottom - top);
                    backGraphics.setColor(255, 255, 255);
                }

            } else if (state == 13) {
                // Help is drawn only after bannerDrawn is set.
                if (bannerDrawn) {
                    backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                    backGraphics.setColor(0, 64, 128);
                    for (int line = 0; line < 396; line++) {
                        if (0 == line % 2) {
                            backGraphics.drawLine(0, line - 176, 176, line);
                        }
                    }

                    backGraphics.setClip(0, 0, 176, 220);
                    backGraphics.setFont(largePlainFont);
                    backGraphics.setColor(0, 0, 0);
                    for (int shadow = 1; shadow >= 0; shadow--) {
                        backGraphics.drawString(menuItems[3], shadow + 88, shadow + marginY, Graphics.TOP | Graphics.HCENTER);
                        backGraphics.setColor(255, 255, 255);
                    }

                    workTrans.setIdentity();
                    int y = contentTop;
                    backGraphics.setFont(mediumBoldFont);
                    // "@0".."@4" and "@" are picture and spacing markers, other lines are text
                    for (int row = 0; row < helpPages[selectedItem].length; row++) {
                        if (helpPages[selectedItem][row].equals("@0")) {
                            backGraphics.drawImage(images[4], marginX + 6, y, Graphics.TOP | Graphics.LEFT);
                            y += images[4].getHeight();
                        } else if (helpPages[selectedItem][row].equals("@1")) {
                            backGraphics.setClip(marginX + 6, y, images[2].getWidth(), images[2].getHeight());
                            backGraphics.drawImage(images[2], marginX + 6, y, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[3], marginX + 6, y + 6, Graphics.TOP | Graphics.LEFT);
                            backGraphics.setClip(0, 0, 176, 220);
                            y += images[2].getHeight();
                        } else if (helpPages[selectedItem][row].equals("@2")) {
                            backGraphics.drawImage(images[5], marginX + 6, y, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[7], marginX + 14, y + 20, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[8], marginX + 27, y + 20, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[6], marginX + 40, y + 20, Graphics.TOP | Graphics.LEFT);
                            y += images[5].getHeight();
                        } else if (helpPages[selectedItem][row].equals("@3")) {
                            backGraphics.drawImage(images[0], marginX + 6, y + 8, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[6], marginX + 8, y + 50, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[7], marginX + 18, y + 50, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[8], marginX + 28, y + 50, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[6], marginX + 38, y + 50, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(images[6], marginX + 48, y + 50, Graphics.TOP | Graphics.LEFT);
                            y += images[0].getHeight() + smallPlainHeight;
                        } else if (helpPages[selectedItem][row].equals("@4")) {
                            int xs[] = {
                                32, 26, 38
                            };
                            int ys[] = {
                                y + 6, y + 12, y + 12
                            };
                            // The @4 marker's arrow moves right for languageIndices values 5 and
                            // 6.
                            if (languageIndices[language] == 5 || languageIndices[language] == 6) {
                                xs[0] = 96;
                                xs[1] = 90;
                                xs[2] = 102;
                            }
                            backGraphics.setColor(255, 0, 0);
                            backGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
                            backGraphics.setColor(255, 255, 255);
                        } else if (helpPages[selectedItem][row].equals("@")) {
                            y += 12;
                        } else {
                            // A text line splits at each backslash, and continuation lines keep a
                            // leading indent of three spaces or one. Example: "   ab\cd" draws "
                            // ab" and then "   cd".
                            String text = helpPages[selectedItem][row];
                            int split = 0;
                            while (split != -1) {
                                split = text.indexOf("\\");
                                String lineText;
                                if (split != -1) {
                                    lineText = text.substring(0, split);
                                    if (text.substring(0, 3).equals("   ")) {
                                        text = "   " + text.substring(split + 1, text.length());
                                    } else if (text.substring(0, 1).equals(" ")) {
                                        text = " " + text.substring(split + 1, text.length());
                                    } else {
                                        text = text.substring(split + 1, text.length());
                                    }
                                } else {
                                    lineText = text;
                                }
                                backGraphics.setColor(0, 0, 0);
                                for (int shadow = 1; shadow >= 0; shadow--) {
                                    backGraphics.drawString(lineText, shadow + marginX, shadow + y, Graphics.TOP | Graphics.LEFT);
                                    backGraphics.setColor(255, 255, 255);
                                }

                                y += smallPlainHeight;
                            }
                        }
                    }

                    backGraphics.setColor(0, 0, 0);
                    for (int shadow = 1; shadow >= 0; shadow--) {
                        // page runs 0..2, shown as 1/3 to 3/3.
                        backGraphics.drawString("" + (page + 1) + "/3", 176, 0, Graphics.TOP | Graphics.RIGHT);
                        backGraphics.setColor(255, 255, 255);
                    }

                    backGraphics.setColor(255, 0, 0);
                    // Side arrows show the help tabs that are still reachable. The up and down
                    // arrows compare selectedItem with the first and last page of the current tab.
                    if (page != 0) {
                        int arrowX = 0;
                        int arrowY = (220 - (contentTop + marginY) >> 1) + contentTop;
                        backGraphics.fillTriangle(arrowX, arrowY, arrowX + 6, arrowY - 6, arrowX + 6, arrowY + 6);
                    }
                    if (page != 2) {
                        int arrowX = 176;
                        int arrowY = (220 - (contentTop + marginY) >> 1) + contentTop;
                        backGraphics.fillTriangle(arrowX, arrowY, arrowX - 6, arrowY - 6, arrowX - 6, arrowY + 6);
                    }
                    if (selectedItem != pageFirst) {
                        int arrowX = 88;
                        int arrowY = contentTop - 4;
                        backGraphics.fillTriangle(arrowX, arrowY, arrowX - 6, arrowY + 8, arrowX + 6, arrowY + 8);
                    }
                    if (selectedItem != pageLast) {
                        int arrowX = 88;
                        int arrowY = 220;
                        backGraphics.fillTriangle(arrowX, arrowY, arrowX - 6, arrowY - 8, arrowX + 6, arrowY - 8);
                    }
                    backGraphics.setColor(255, 255, 255);
                    bannerDrawn = true;
                }
            } else if (state == 11) {
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                for (int line = 0; line < 396; line++) {
                    if (0 == line % 2) {
                        backGraphics.drawLine(0, line - 176, 176, line);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(largePlainFont);
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    backGraphics.drawString(menuItems[2], shadow + 88, shadow + marginY, Graphics.TOP | Graphics.HCENTER);
                    backGraphics.setColor(255, 255, 255);
                }

                // Options. Each row draws a label line and a value line below it, with the value
                // framed by < and > and red on the chosen row.
                int top = contentTop + 8;
                backGraphics.setColor(0, 0, 0);
                for (int shadow = 1; shadow >= 0; shadow--) {
                    for (int row = 0; row < 4; row++) {
                        String label;
                        String value;
                        if (row == 0) {
                            label = texts[91];
                            value = (optionFlags & 1 << row) == 0 ? texts[75] : texts[73];
                        } else if (row == 1) {
                            label = texts[23];
                            value = (optionFlags & 1 << row) == 0 ? texts[71] : texts[97];
                        } else if (row == 2) {
                            label = texts[99];
                            value = (optionFlags & 1 << row) == 0 ? texts[75] : texts[73];
                        } else {
                            label = texts[52];
                            // The language row shows subCursor through languageIndices, not
                            // the active language.
                            value = languageNames[languageIndices[subCursor]];
                        }
                        backGraphics.setColor(255, 255, 255);
                        if (shadow == 1)
                            backGraphics.setColor(0, 0, 0);
                        backGraphics.setFont(largeBoldFont);
                        backGraphics.drawString(label, 88, top + shadow + largePlainHeight * (2 * row), Graphics.TOP | Graphics.HCENTER);
                        backGraphics.setColor(255, 255, 255);
                        value = "< " + value + " >";
                        if (cursor == row && shadow == 0) {
                            backGraphics.setColor(255, 0, 0);
                        }
                        if (shadow == 1)
                            backGraphics.setColor(0, 0, 0);
                        backGraphics.setFont(mediumBoldFont);
                        backGraphics.drawString(value, 88, top + shadow + largePlainHeight * (2 * row + 1), Graphics.TOP | Graphics.HCENTER);
                    }
                    backGraphics.setColor(255, 255, 255);
                }

            }
        } else if (state == 19) {
            // Result screen after a first clear: the picture, texts[59] in lines from y 48, and
            // below it the prompt chosen by cursor.
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.drawImage(images[19], (176 - images[19].getWidth()) / 2, (220 - images[19].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            backGraphics.setColor(0, 0, 0);
            for (int shadow = 1; shadow >= 0; shadow--) {
                backGraphics.setFont(largePlainFont);
                String text = texts[59];
                int split = 0;
                int y = 48;
                while (split != -1) {
                    split = text.indexOf("\\");
                    String line;
                    if (split != -1) {
                        line = text.substring(0, split);
                        text = text.substring(split + 1, text.length());
                    } else {
                        line = text;
                    }
                    backGraphics.drawString(line, 88, y, Graphics.BASELINE | Graphics.HCENTER);
                    y += largePlainHeight;
                }

                backGraphics.setFont(smallPlainFont);
                // cursor 0 picks the first prompt and any other value the second. Each
                // prompt may span several backslash-separated lines.
                if (cursor == 0) {
                    text = texts[95];
                } else {
                    text = texts[33];
                }
                split = 0;
                y = 142;
                while (split != -1) {
                    split = text.indexOf("\\");
                    String line;
                    if (split != -1) {
                        line = text.substring(0, split);
                        text = text.substring(split + 1, text.length());
                    } else {
                        line = text;
                    }
                    backGraphics.drawString(line, 88, y, Graphics.BASELINE | Graphics.HCENTER);
                    y += smallPlainHeight;
                }

                backGraphics.setColor(255, 255, 255);
            }

        } else if (state == 29) {
            // First-run language list over black.
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(largePlainFont);
            backGraphics.setColor(255, 255, 255);
            backGraphics.drawString("Language", 88, marginY, Graphics.TOP | Graphics.HCENTER);

            int top = contentTop;
            backGraphics.setFont(largePlainFont);
            backGraphics.setColor(0, 0, 0);
            for (int shadow = 1; shadow >= 0; shadow--) {
                // Each row is a list position that maps to a language through languageIndices. The
                // rows start one largePlainHeight below contentTop.
                for (int row = 0; row < languageIndices.length; row++) {
                    if (row == cursor) {
                        if (shadow == 0) {
                            backGraphics.setColor(255, 0, 0);
                        }
                        backGraphics.drawString(" < " + languageNames[languageIndices[row]] + " > ", shadow + 88, shadow + top + largePlainHeight * (row + 1), Graphics.TOP | Graphics.HCENTER);
                        if (shadow == 0) {
                            backGraphics.setColor(255, 255, 255);
                        } else {
                            backGraphics.setColor(0, 0, 0);
                        }
                    } else {
                        backGraphics.drawString(languageNames[languageIndices[row]], shadow + 88, top + shadow + largePlainHeight * (row + 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }

                backGraphics.setColor(255, 255, 255);
            }

        } else if (state == 0) {
            // The loading text and bar appear only when a save already existed.
            if (!createNewSave) {
                backGraphics.setFont(mediumBoldFont);
                backGraphics.setColor(255, 255, 255);
                String text = texts[56];
                int split = text.indexOf("\\");
                if (split != -1) {
                    String first = text.substring(0, split);
                    String second = text.substring(split + 1, text.length());
                    backGraphics.drawString(first, 10, 110 - largePlainHeight - 20, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawString(second, 166, 110 + largePlainHeight - 20, Graphics.BASELINE | Graphics.RIGHT);
                } else {
                    backGraphics.drawString(text, 88, 110 + largePlainHeight - 20, Graphics.BASELINE | Graphics.HCENTER);
                }
                backGraphics.setColor(255, 255, 255);
                // The frame is 103 pixels wide and the fill starts 2 pixels in, so loadStep is
                // a width in pixels that fits within about 0..100.
                backGraphics.drawRect(38, 130, 103, 11);
                backGraphics.fillRect(40, 132, loadStep, 8);
            }
        } else if (state == 25) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(largePlainFont);
            backGraphics.setColor(255, 255, 255);
            String text = texts[25];
            backGraphics.drawString(text, 88, 110, Graphics.TOP | Graphics.HCENTER);
            text = " < " + texts[24] + " > ";
            backGraphics.drawString(text, 88, 110 + largePlainHeight * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state != 28 && state != 27 && state != 1 && state != 16 && state != 22 && state != 4 && state != 14) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(largePlainFont);
            backGraphics.setColor(255, 255, 255);
            String text = texts[25];
            backGraphics.drawString(text, 88, 110, Graphics.TOP | Graphics.HCENTER);
            text = " < " + texts[24] + " > ";
            backGraphics.drawString(text, 88, 110 + largePlainHeight * 2, Graphics.TOP | Graphics.HCENTER);
            state = 25;
        }
        // Copies the back buffer bottom-centred onto the canvas.
        graphics.drawImage(backBuffer, getWidth() >> 1, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        if (quitRequested && graphics3D != null) {
            try {
                graphics3D.dispose();
            } catch (Exception exception) {
            }
        }
        // painting is cleared only here, at the normal end of paint.
        painting = false;
    }

    // Mission data parsed by loadMission.
    static class MissionStage
    {
        /**
         * The name from the first 20 bytes, cut at the first NUL.
         */
        String missionName;
        /**
         * Header values: 0 the time limit, multiplied by 1000 into timeLeft; 1 a flag; 2 the
         * message count; 3 the obstacle count; 4 the enemy count; 5 the start message index; 6 the
         * enemies active at start; 7 the flagged kills that end the mission.
         */
        int settings[] = new int[8];
        /**
         * settings[2] names of 20 bytes each. Slots 0..5 are replaced with texts at mission start.
         */
        String messages[];
        /**
         * Eight ints per obstacle.
         */
        int obstacles[];
        /**
         * Starting position, then starting pitch and heading. The roll is set to 0.
         */
        Vector3D startPosition = new Vector3D();
        Vector3D startAngles = new Vector3D();
        /**
         * Radius at which enemy shots hit the player, the stored byte times 100.
         */
        int hitRadius;
        /**
         * Two vectors per enemy: position and forward.
         */
        Vector3D enemyVectors[];
        /**
         * 28 ints per enemy: fields read from the file plus the state that run keeps in the rest.
         */
        int enemies[];
        /**
         * Squared distance to the player, refreshed every pass for active enemies.
         */
        long enemyDistances[];
        int enemyCount;
        /**
         * Enemies 0..initialEnemies - 1 start active.
         */
        int initialEnemies;
    }

    // mode 0: read and clear key bits, 1: set key bit, 2: read and clear fire flag, 3: set fire flag
    static synchronized int pollInput(int mode, int data)
    {
        // Synchronized because key callbacks write the queue on the event thread while run reads
        // and clears it. Each read returns every bit gathered since the last read.
        if(mode == 0)
        {
            int result = keyBits;
            keyBits = 0;
            return result;
        }
        // Java masks the shift count to 5 bits, so slot -1 sets bit 31.
        if(mode == 1)
            keyBits |= 1 << data;
        else
        if(mode == 2)
        {
            boolean result = fireFlag;
            fireFlag = false;
            return result ? 1 : 0;
        }
        if(mode == 3)
            fireFlag = true;
        return 0;
    }

    /**
     * True when any bit of flag is set in data, so a combined mask matches either of its keys.
     */
    boolean hasFlag(int data, int flag)
    {
        return (data & flag) != 0;
    }
    
    /**
     * Zeroes the camera position, camera angles and plane angles and sets velocity to 0, 0, 600.
     * Screens call it when entering or leaving the menu orbit.
     */
    static void resetVectors()
    {
        camPos.x = 0;
        camPos.y = 0;
        camPos.z = 0;
        camRot.x = 0;
        camRot.y = 0;
        camRot.z = 0;
        playerAngles.x = 0;
        playerAngles.y = 0;
        playerAngles.z = 0;
        velocity.x = 0;
        velocity.y = 0;
        // Each updateVertices call shifts points by -600 in z until velocity changes.
        velocity.z = 600;
    }

    /**
     * Puts a rotation about X by angle, in 4096 units per turn, in front of trans.
     */
    static void rotateTransX(AffineTrans trans, int angle)
    {
        // Premultiplies, so the rotations act in call order: Z, then X, then Y. rotationTrans is
        // overwritten.
        rotationTrans.rotationX(angle);
        trans.mul(rotationTrans, trans);
    }

    /**
     * As rotateTransX for the Y axis. Callers apply it last, so the heading acts after roll and
     * pitch.
     */
    static void rotateTransY(AffineTrans trans, int angle)
    {
        rotationTrans.rotationY(angle);
        trans.mul(rotationTrans, trans);
    }

    /**
     * As rotateTransX for the Z axis. Callers apply it first, as the roll.
     */
    static void rotateTransZ(AffineTrans trans, int angle)
    {
        rotationTrans.rotationZ(angle);
        trans.mul(rotationTrans, trans);
    }

    /**
     * Moves the chase camera after the plane while the plane moves: the roll eases toward the
     * plane's, pitch and heading copy it, and the position trails by 1300 units with a small lift.
     * The floor check below runs even when the plane is still.
     */
    static void updateCamera()
    {
        if(speed > 0 || fallSpeed > 0)
        {
            // The roll follows the shortest way: the gap is wrapped into -2047..2048, and camRot.z
            // is shifted by a full turn to match.
            int gap = playerAngles.z - camRot.z;
            if(gap < -2047)
            {
                gap += 4096;
                camRot.z -= 4096;
            } else
            if(gap > 2048)
            {
                gap -= 4096;
                camRot.z += 4096;
            }
            // One eighth of the gap, rounded away from zero. Example: a gap of 800 gives 409600,
            // and (409600 + 4095) >> 12 = 100.
            int step = (gap << 12) / 8;
            int rounded = step >= 0 ? step + 4095 : step - 4095;
            camRot.z += rounded >> 12;
            camRot.x = playerAngles.x;
            camRot.y = playerAngles.y;
            // The camera keeps 1300 units from the plane along its previous line to it, then is
            // lifted 100 or 120 along the camera's up direction.
            cameraForward.x = playerPosition.x - camPos.x;
            cameraForward.y = playerPosition.y - camPos.y;
            cameraForward.z = playerPosition.z - camPos.z;
            cameraForward.unit();
            cameraForward.x = cameraForward.x * 1300 >> 12;
            cameraForward.y = cameraForward.y * 1300 >> 12;
            cameraForward.z = cameraForward.z * 1300 >> 12;
            tempVector.x = 0;
            if(hardMode == 0)
                tempVector.y = 100;
            else
                tempVector.y = 120;
            tempVector.z = 0;
            camTrans.setIdentity();
            rotateTransZ(camTrans, camRot.z);
            rotateTransX(camTrans, camRot.x);
            rotateTransY(camTrans, camRot.y);
            tempVector = camTrans.transform(tempVector);
            camPos.x = (playerPosition.x - cameraForward.x) + tempVector.x;
            camPos.y = (playerPosition.y - cameraForward.y) + tempVector.y;
            camPos.z = (playerPosition.z - cameraForward.z) + tempVector.z;
        }
        // Camera floor at 300. The pitch is then re-aimed at the plane as seen from 1300 units
        // back.
        if(camPos.y < 300)
        {
            camPos.y = 300;
            camRot.x = lookupTrig(300 - playerPosition.y, 1300);
        }
    }

    /**
     * Builds viewTrans from camRot. The base look and up directions are rotated by roll, pitch and
     * heading, and lookAt from the origin gives a view in which objects are placed relative to
     * camPos.
     */
    static void updateView()
    {
        viewTrans.setIdentity();
        rotateTransZ(viewTrans, camRot.z);
        rotateTransX(viewTrans, camRot.x);
        rotateTransY(viewTrans, camRot.y);
        eyeDir = viewTrans.transform(cameraLook);
        upDir = viewTrans.transform(cameraUp);
        viewTrans.lookAt(eyePos, eyeDir, upDir);
    }

    /**
     * Builds the player model transform from playerAngles and the plane's offset from the camera,
     * then puts viewTrans in front of it.
     */
    static void updateModelTrans()
    {
        cockpitTrans.setIdentity();
        rotateTransZ(cockpitTrans, playerAngles.z);
        rotateTransX(cockpitTrans, playerAngles.x);
        rotateTransY(cockpitTrans, playerAngles.y);
        cockpitTrans.m03 = playerPosition.x - camPos.x;
        cockpitTrans.m13 = playerPosition.y - camPos.y;
        cockpitTrans.m23 = playerPosition.z - camPos.z;
        // Uses viewTrans as last built by updateView.
        cockpitTrans.mul(viewTrans, cockpitTrans);
    }

    /**
     * Fills the screen-space background quad. Its corners turn against the camera roll, and its
     * texture coordinates scroll with heading and pitch, so the backdrop moves as the camera
     * turns. The quad is cut into four sub-quads at points set by the fractional part of the
     * scroll.
     */
    static void updateGround()
    {
        groundTrans.m03 = 0;
        groundTrans.m13 = 0;
        groundTrans.m23 = 0;
        groundTrans.rotationZ(-camRot.z);
        for(int x = 0; x < 4; x++)
            gridVectors[x] = groundTrans.transform(quadCorners[x]);

        // 256 texture units per half turn. Example: heading 1024 gives u 128 and a 128.
        int u = 256 * camRot.y >> 11;
        int v = 256 * camRot.x >> 11;
        int a = 256 - (u & 0xff);
        int b = 256 - (v & 0xff);
        // Points 4..7 split the edges by a/256 or b/256, and point 8 splits the line from 7 to 5,
        // so the four sub-quads share corners.
        lerpVector(b, gridVectors[0], gridVectors[1], gridVectors[4]);
        lerpVector(a, gridVectors[1], gridVectors[2], gridVectors[5]);
        lerpVector(b, gridVectors[3], gridVectors[2], gridVectors[6]);
        lerpVector(a, gridVectors[0], gridVectors[3], gridVectors[7]);
        lerpVector(b, gridVectors[7], gridVectors[5], gridVectors[8]);
        // gridCornerIndices picks four points per sub-quad. batchCommand gets them after its 3
        // header words, and backgroundVertices from index 0.
        for(int q = 0; q < 16; q++)
        {
            batchCommand[3 + q * 3] = gridVectors[gridCornerIndices[q]].x;
            batchCommand[4 + q * 3] = gridVectors[gridCornerIndices[q]].y;
            backgroundVertices[3 + q * 3 - 3] = gridVectors[gridCornerIndices[q]].x;
            backgroundVertices[4 + q * 3 - 3] = gridVectors[gridCornerIndices[q]].y;
        }

        setUvQuad(0, u, v, a, b);
        setUvQuad(1, u + a, v, 256 - a, b);
        setUvQuad(2, u, v + b, a, 256 - b);
        setUvQuad(3, u + a, v + b, 256 - a, 256 - b);
    }

    // Sign-extends the low 15 bits.
    static int wrapCoord(int value) {
        // The result is in -16384..16383. Example: 16384 becomes -16384.
        return (value & 0x7fff) << 17 >> 17;
    }

    /**
     * Scrolls the 32 particles against the velocity, wraps each coordinate into -16384..16383 and
     * copies the points to skyVertices. -camRot.z goes into particleCommands[101] and entry 2 of
     * each skyTexCoords group.
     */
    static void updateVertices()
    {
        for(int q = 0; q < 32; q++)
        {
            int idx = q * 3;
            // Each call subtracts velocity again and wraps, so points leaving one edge of the range
            // return at the other.
            particleCommands[3 + idx] = wrapCoord(particleCommands[3 + idx] - velocity.x);
            particleCommands[4 + idx] = wrapCoord(particleCommands[4 + idx] - velocity.y);
            particleCommands[5 + idx] = wrapCoord(particleCommands[5 + idx] - velocity.z);
            particleCommands[0x65] = -camRot.z;
            skyVertices[idx] = particleCommands[3 + idx];
            skyVertices[1 + idx] = particleCommands[4 + idx];
            skyVertices[2 + idx] = particleCommands[5 + idx];
            skyTexCoords[2 + q * 8] = particleCommands[0x65];
        }

    }

    /**
     * Blends x and y of a and b with weight t out of 256 on b and writes the result to out. z is
     * left alone. Example: t 64 gives (a * 192 + b * 64) >> 8.
     */
    static void lerpVector(int t, Vector3D a, Vector3D b, Vector3D out) {
        int bt = 256 - t;
        out.x = (a.x * bt + b.x * t) >> 8;
        out.y = (a.y * bt + b.y * t) >> 8;
    }

    /**
     * idx must be 0..3. Writes go to batchCommand from 51 + idx*8 and to backgroundTexCoords from idx*8.
     */
    static void setUvQuad(int idx, int u, int v, int a, int b) {
        int u2;
        int u1;
        // A set bit 8 mirrors the coordinate, which then runs down from 256. Example: u 300 has
        // bit 8 set, so u1 = 256 - 44 = 212 and u2 = 212 - a. The texture repeats mirrored every
        // 256.
        if ((u & 0x100)!=0) {
            u1 = 256 - (u & 0xff);
            u2 = u1 - a;
        } else {
            u1 = u & 0xff;
            u2 = u1 + a;
        }

        int v1, v2;
        if ((v & 0x100)!=0) {
            v1 = 256 - (v & 0xff);
            v2 = v1 - b;
        } else {
            v1 = (v & 0xff);
            v2 = v1 + b;
        }

        // 256 is clamped to 255.
        if (u1 == 256)
            u1 = 255;

        if (u2 == 256)
            u2 = 255;

        if (v1 == 256)
            v1 = 255;

        if (v2 == 256)
            v2 = 255;

        idx = 51 + (idx << 3);
        batchCommand[idx] = u1;
        batchCommand[idx + 1] = v1;
        batchCommand[idx + 2] = u1;
        batchCommand[idx + 3] = v2;
        batchCommand[idx + 6] = u2;
        batchCommand[idx + 7] = v1;
        batchCommand[idx + 4] = u2;
        batchCommand[idx + 5] = v2;
        backgroundTexCoords[idx - 51] = u1;
        backgroundTexCoords[(idx + 1) - 51] = v1;
        backgroundTexCoords[(idx + 2) - 51] = u1;
        backgroundTexCoords[(idx + 3) - 51] = v2;
        backgroundTexCoords[(idx + 6) - 51] = u2;
        backgroundTexCoords[(idx + 7) - 51] = v1;
        backgroundTexCoords[(idx + 4) - 51] = u2;
        backgroundTexCoords[(idx + 5) - 51] = v2;

    }

        /**
         * Parses one mission file into a MissionStage. It reads the header into settings, then the
         * messages, obstacles, start position and angles, hit radius and one record per enemy.
         * Enemy fields not read here are filled by run at mission start. A read past the end
         * throws, and the loading step treats that as a failure.
         */
        static MissionStage loadMission(byte bytes[])
        throws Exception
    {
        MissionStage stage = new MissionStage();

        // Big-endian layout: 20-byte name, 16 header bytes, 20-byte messages, 20-byte obstacles, a
        // 28-byte block, then 28-byte records. Short input throws EOFException.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
        byte nameBytes[] = new byte[20];
        dataStream.readFully(nameBytes);
        stage.missionName = new String(nameBytes);
        // The name is cut at the first NUL, while the messages below keep all 20 chars. Decoding
        // uses the platform default charset.
        int nul = stage.missionName.indexOf('\0');
        if(nul >= 0)
            stage.missionName = stage.missionName.substring(0, nul);
        stage.settings[0] = dataStream.readShort();
        dataStream.skipBytes(5);
        // readByte is signed and % keeps the sign, so this is 0, 1 or -1. Obstacle field 6 likewise
        // falls in -3..3.
        stage.settings[1] = dataStream.readByte() % 2;
        stage.settings[2] = dataStream.readByte();
        stage.settings[3] = dataStream.readByte();
        stage.settings[4] = dataStream.readByte();
        // The stored byte minus one is the record count. A stored 0 gives -1, and allocating
        // enemyVectors then throws NegativeArraySizeException.
        stage.settings[4]--;
        stage.settings[5] = dataStream.readByte();
        stage.settings[6] = dataStream.readShort();
        stage.settings[7] = dataStream.readByte();
        dataStream.skipBytes(1);
        stage.messages = new String[stage.settings[2]];
        for(int m = 0; m < stage.settings[2]; m++)
        {
            nameBytes = new byte[20];
            dataStream.readFully(nameBytes);
            stage.messages[m] = new String(nameBytes);
        }

        // A negative obstacle count skips the block and leaves obstacles null.
        if(stage.settings[3] >= 0)
        {
            stage.obstacles = new int[stage.settings[3] * 8];
            for(int k = 0; k < stage.settings[3]; k++)
            {
                stage.obstacles[k * 8 + 0] = dataStream.readInt();
                stage.obstacles[k * 8 + 1] = dataStream.readInt();
                stage.obstacles[k * 8 + 2] = dataStream.readInt();
                stage.obstacles[k * 8 + 3] = dataStream.readShort();
                stage.obstacles[k * 8 + 4] = dataStream.readShort();
                stage.obstacles[k * 8 + 5] = dataStream.readShort();
                stage.obstacles[k * 8 + 6] = dataStream.readByte() % 4;
                stage.obstacles[k * 8 + 7] = dataStream.readByte() * 100;
            }

        }

        stage.startPosition.x = dataStream.readInt();
        stage.startPosition.y = dataStream.readInt();
        stage.startPosition.z = dataStream.readInt();
        // Angles are masked to 0..4095.
        stage.startAngles.x = dataStream.readShort() & 0xfff;
        stage.startAngles.y = dataStream.readShort() & 0xfff;
        stage.startAngles.z = 0;
        dataStream.skipBytes(7);
        stage.hitRadius = dataStream.readByte() * 100;
        dataStream.skipBytes(4);
        stage.enemyCount = stage.settings[4];
        stage.initialEnemies = stage.settings[6];
        stage.enemyVectors = new Vector3D[stage.enemyCount * 2];
        stage.enemies = new int[stage.enemyCount * 28];
        stage.enemyDistances = new long[stage.enemyCount];
        // The loop stops after settings[4] records of 28 bytes each.
        int n = 0;
        do
        {
            if(n >= stage.settings[4])
                break;
            for(int v = 0; v < 2; v++)
                stage.enemyVectors[n * 2 + v] = new Vector3D();

            stage.enemies[n * 28 + 0] = dataStream.readInt();
            stage.enemies[n * 28 + 1] = dataStream.readInt();
            stage.enemies[n * 28 + 2] = dataStream.readInt();
            stage.enemies[n * 28 + 3] = dataStream.readShort();
            stage.enemies[n * 28 + 4] = dataStream.readShort();
            // Speed is stored times 6, the same scale as the player's velocity.
            stage.enemies[n * 28 + 12] = dataStream.readShort() * 6;
            stage.enemies[n * 28 + 5] = dataStream.readShort();
            stage.enemies[n * 28 + 6] = dataStream.readByte();
            // The high bit of the kind byte becomes field 16, the flag that bossKills counts.
            stage.enemies[n * 28 + 16] = (stage.enemies[n * 28 + 6] & 0x80) != 128 ? 0 : 1;
            stage.enemies[n * 28 + 6] &= 0x7f;
            stage.enemies[n * 28 + 7] = dataStream.readByte();
            // Hit points are read unsigned, 0..255.
            stage.enemies[n * 28 + 8] = dataStream.readByte() & 0xff;
            // Hit radius, the stored byte times 100.
            stage.enemies[n * 28 + 9] = dataStream.readByte() * 100;
            stage.enemies[n * 28 + 10] = dataStream.readByte() % 4;
            stage.enemies[n * 28 + 11] = dataStream.readByte();
            stage.enemies[n * 28 + 17] = dataStream.readByte();
            dataStream.skipBytes(1);

            n++;
        } while(true);
        dataStream.close();
        return stage;
    }

    /**
     * Steers the unit direction out toward point a from position b, then moves b by dt along it:
     * out becomes unit(4096 * out + k * unit(a - b)), so a larger k turns faster. If out points
     * exactly away from a, the target direction is nudged by adding 4096 to each axis so the sum
     * is not zero. When b already equals a, out keeps its direction. Overwrites tempVector.
     */
    static void integrateStep(Vector3D a, Vector3D b, Vector3D out, int dt, int k) {
        tempVector.x = a.x - b.x;
        tempVector.y = a.y - b.y;
        tempVector.z = a.z - b.z;
        if (tempVector.x != 0 || tempVector.y != 0 || tempVector.z != 0) {
            tempVector.unit();
            if (out.x == -tempVector.x && out.y == -tempVector.y && out.z == -tempVector.z) {
                tempVector.x += 4096;
                tempVector.y += 4096;
                tempVector.z += 4096;
                if (tempVector.x == 0 && tempVector.y == 0 && tempVector.z == 0)
                    tempVector.y = 1;
                tempVector.unit();
            }
            out.x = (out.x << 12) + tempVector.x * k;
            out.y = (out.y << 12) + tempVector.y * k;
            out.z = (out.z << 12) + tempVector.z * k;
            if (out.x == 0 && out.y == 0 && out.z == 0)
                out.y = 1;
            out.unit();
        }
        b.x += (out.x * dt) >> 12;
        b.y += (out.y * dt) >> 12;
        b.z += (out.z * dt) >> 12;
    }

  /**
   * Projects point onto the segment from start to end in 1/4096 steps. Inside the segment it
   * compares the perpendicular distance with radius, and otherwise the distance to end. It returns
   * false for a non-positive radius, a point 30000 or more from start, or a point on the far side
   * of start from end. Callers pass the new position as start and the previous one as end.
   * Overwrites cameraRight and cameraForward.
   */
  static boolean isNearSegment(Vector3D start, Vector3D end, Vector3D point,
                               int radius) { //線分と点の距離が radius 以下ならtrue
    if (radius <= 0) return false;
    cameraRight.x = point.x - start.x;
    cameraRight.y = point.y - start.y;
    cameraRight.z = point.z - start.z;
    if ( ( (long) cameraRight.x * cameraRight.x) + ( (long) cameraRight.y * cameraRight.y) +
        ( (long) cameraRight.z * cameraRight.z) >= 900000000L) return false;

    cameraForward.x = end.x - start.x;
    cameraForward.y = end.y - start.y;
    cameraForward.z = end.z - start.z;
    int IP1 = cameraForward.innerProduct(cameraRight);
    if (IP1 < 0) return false;
    int IP2 = cameraForward.innerProduct(cameraForward);
    // Projection as a fraction of the segment in 4096 units. Example: k 2048 puts the closest
    // point midway.
    int k = IP2 == 0 ? 0 : (int) (((long) IP1 << 12) / IP2);
    if (k >= 0 && k <= 4096) { //内分
      cameraRight.x -= k * cameraForward.x >> 12;
      cameraRight.y -= k * cameraForward.y >> 12;
      cameraRight.z -= k * cameraForward.z >> 12;
      if (radius * radius >= cameraRight.innerProduct(cameraRight)) return true;
    }
    else { //外分
      cameraForward.x = point.x - end.x;
      cameraForward.y = point.y - end.y;
      cameraForward.z = point.z - end.z;
      if (radius * radius >= cameraForward.innerProduct(cameraForward)) return true;
    }
    return false;
  }

  /**
   * Example: padLeft(7, 3) gives "  7". Longer values are returned unchanged.
   */
  static String padLeft(int value, int width) { //int→文字列化 //桁合わせ
    String v = String.valueOf(value);
    while (v.length() < width) v = " " + v;
    return v;
  }

  /**
   * Example: padZero(5, 2) gives "05", as used for the mm:ss clock.
   */
  static String padZero(int value, int width) { //int→文字列化 //桁合わせ
    String v = String.valueOf(value);
    while (v.length() < width) v = "0" + v;
    return v;
  }

  /**
   * Returns the angle of the vector whose sine side is k and cosine side is k2, in 4096 units per
   * turn. k 0 with k2 positive gives 0, k positive with k2 0 gives 1024, k 0 with k2 negative
   * 2048, and k negative with k2 0 gives 3072. Both values are halved until they fit the 32-entry
   * table, so large inputs lose precision. Example: (100, 100) halves to (25, 25) and returns 512.
   * (0, 0) returns 0.
   */
  static int lookupTrig(int k, int k2) {
    int lim = 4096, w;
    //テーブルの範囲に収まるまで (k, k2) を半分にする
    while ( (31 - k2 | 31 + k2) < 0) {
      k /= 2;
      k2 /= 2;
    }
    if (0 <= k) {
      while (k >= 32) {
        k /= 2;
        k2 /= 2;
      }
      if (0 <= k2) {
        w = atanTable[k][k2];
      }
      else return lim / 2 -
          atanTable[k][-k2];
    }
    else {
      while (k <= -32) {
        k /= 2;
        k2 /= 2;
      }
      if (0 <= k2) {
        w = lim -
            atanTable[-k][k2];
      }
      else w = lim / 2 +
            atanTable[-k][-k2];
    }
    return w;
  }

  /**
   * Skips all sound while bit 0 of optionFlags is set. Each exception, including one from a null
   * player, prints a stack trace and is otherwise ignored.
   */
  static void restartPlayer(int idx) { //音を鳴らす（再生中なら止めてから開始）
    // Bit 0 of optionFlags gates all playback.
    if ( (optionFlags & 1) == 0) {
      try {
        if (players[idx].getState() == Player.STARTED) players[idx].stop();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      try {
        players[idx].start();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Reads the save record as eleven big-endian ints: clearedFlags for two planes, bestScores by
   * plane and difficulty, then planeIndex, optionFlags and language. A short record stops at the
   * failing read and leaves the later fields unchanged.
   */
  public void loadSettings(byte[] record) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bis);
      try {
        clearedFlags[0] = dis.readInt();
        clearedFlags[1] = dis.readInt();
        bestScores[0][0] = dis.readInt();
        bestScores[0][1] = dis.readInt();
        bestScores[0][2] = dis.readInt();
        bestScores[1][0] = dis.readInt();
        bestScores[1][1] = dis.readInt();
        bestScores[1][2] = dis.readInt();
        planeIndex = dis.readInt();
        optionFlags = dis.readInt();
        language = dis.readInt();
      }
      catch (Exception ex) {}
      finally {
        try {
          if (dis != null) {
            dis.close();
          }
          dis = null;
          if (bis != null) {
            bis.close();
          }
          bis = null;
        }
        catch (Exception ex) {}
      }
    }
    catch (Exception ex) {}
  }

  /**
   * Writes the bytes of data over record 1 of the store the caller opened. It returns false when
   * no store is open or the write throws, and the caller closes the store.
   */
  public boolean saveRecord(SaveData data) {
    if (recordStore == null)
      return false;
    boolean result = false;
    try {
      byte[] record = data.toByteArray();
      recordStore.setRecord(1, record, 0, record.length);
      result = true;
    }
    catch (Exception ex) {}
    return result;
  }

  // Reads the stream to its end. available() may report less than the whole file, and one read
  // may return only a part of it.
  static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int length;
    // Reads 512 bytes at a time until the end of the stream. A null stream throws
    // NullPointerException, which the callers catch.
    while ((length = is.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
    return out.toByteArray();
  }

  /**
   * Loads texts for list position newLanguage, wrapping to 0 past the end. A missing file tries
   * the next position recursively and shows the error screen after the last one. It then rebuilds
   * menuItems and the ten helpPages from the new strings. Read errors set loadError, which only
   * loading step 0 acts on.
   */
  public void loadText(int newLanguage) {
    if (languageIndices.length <= newLanguage) newLanguage = 0;
    language = newLanguage;
    byte[] record = null;
    InputStream is = null;
    try {
      is = this.getClass().
          getResourceAsStream("/"+languageCodes[languageIndices[language]] + ".bin");
      if (is == null) {
        // A missing file tries the next language, as the first load does.
        language++;
        if (languageIndices.length <= language) {
          state = 25;
        } else {
          // The recursive call loads the next language, and this call returns without reading
          // further.
          loadText(language);
          return;
        }
      }
      record = readAll(is);
    } catch (Exception ex) {
      loadError = true;
    }
    finally {
      try {
        if (is != null) {
          is.close();
        }
      }
      catch (Exception ex) {}
      is = null;
    }

    ByteArrayInputStream bis = null;
    DataInputStream dis = null;
    try {
      bis = new ByteArrayInputStream(record);
      dis = new DataInputStream(bis);
      // Exactly texts.length UTF strings are read in order. A truncated file sets loadError, and
      // later entries stay as they were.
      for (int i = 0; i < texts.length; i++) {
        texts[i] = dis.readUTF();
      }
    }
    catch (Exception ex) {
      loadError = true;
    }
    finally {
      try {
        dis.close();
        dis = null;
        bis.close();
        bis = null;
      }
      catch (Exception ex) {
        loadError = true;
      }
    }
    // The main menu labels are refreshed from the new texts before the help pages are built.
    menuItems[0] = texts[28];
    menuItems[1] = texts[40];
    menuItems[2] = texts[78];
    menuItems[3] = texts[38];
    menuItems[4] = texts[24];
    //Help画面用の文字列設定
    helpPages = new String[][] {
        {
        "[ " + texts[14] + " ]",
    	" \u2191 \u2193 or 5,8 : ",
    	"   " + texts[55],
    	"@",
    	" \u2190 \u2192 or 7,9 : ",
    	"   " + texts[98],
        },
        {
        "@",
    	" 0 : ",
    	"   " + texts[93],
    	" 1 : ",
    	"   " + texts[57],
    	" 2 : ",
    	"   " + texts[58],
    	" 3 : ",
    	"   " + texts[41]
        },
        {
        "@",
        " " + texts[74] + " : ",
        "   " + texts[54],
    	" " + texts[51] + " : ",
    	"   " + texts[10],
    	"@",
        " (" + texts[45] + ")",
        },
        {
        "[ " + texts[31] + " ]",
        " " + texts[68],
        "@",
    	" " + texts[46],
        },
        {
        "@",
        " " + texts[44],
        },
        {
        "[ " + texts[47] + " ]",
        "@0",
        " " + texts[83] + " : ",
    	"   " + texts[11],
    	"@",
        "@1",
    	" " + texts[12] + " : ",
    	"   " + texts[20],
        },
        {
        "@",
        "@2",
    	" " + texts[2] + " : ",
    	"   " + texts[18],
        },
        {
        "@3",
    	" " + texts[5] + " : ",
    	"   " + texts[19],
        },
        {
        "@",
        " ** " + texts[82] + " : ",
    	"   " + texts[79],
    	"@",
    	" " + texts[22] + " : ",
    	"   " + texts[16],
        },
        {
        "@",
        " " + texts[36] + " : ",
    	"   " + texts[21],
        " " + texts[94] + " : ",
    	"   " + texts[62],
    	"@4",
    	" (" + texts[43] + ")",
        },
    };
  }
}
