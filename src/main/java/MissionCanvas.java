import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so the values are shared by all instances and are not reset when a
 * new MissionCanvas is constructed.
 */
class MissionCanvas extends Canvas implements CommandListener, Runnable {

    /** Strings */
    String[] texts = new String[109];
    private static AeroMission3D midlet;
    public static boolean fullScreenMode = true;
    public static boolean paused = false;
    public static boolean busy = false;
    public boolean bannerDrawn = false;
    /**
     * Twenty names, the same count as the images array.
     */
    static final String[] modelFileNames = {
        "JPAF176Y", "JPAG176Y", "JPDF176Y", "JPDG176Y", "JPR_176", "JPSF_176Y",
        "JPSL176_0", "JPSL176_1", "JPSL176_2", "JPSL176_3", "JPSL176_4",
        "JPSL176_5", "JPSL176_6", "JPSL176_7", "JPSL176_8", "JPSL176_9",
        "GGTR176_02", "GGTR_ITA", "GGTS", "GGE176"
    };
    /**
     * Same length as figures. Entries 2 and 3 hold the same name.
     */
    static final String[] figureNames = {
        "fj39a03", "NewGround01", "F16C128_01", "F16C128_01"
    };
    /**
     * Same length as textures, at eight entries.
     */
    static final String[] objectFileNames = {
        "JO01", "GM1M", "F16C_128_04", "F16C_128_02",
        "GM1B", "GTE", "GTM", "GTC"
    };
    static final String[] pmmFileNames = { "PMM0", "PMM1", "PMM2" };
    /**
     * The same name as objectFileNames[0].
     */
    static final String[] defaultModelName = { "JO01" };
    /**
     * Parallel to languageNames by index; both arrays hold eight entries.
     */
    static final String[] languageCodes = {
        "english", "french", "spanish", "german", "italian",
        "chi_hk", "chi_sm", "chi_tw"
    };
    /**
     * The last three display names are identical, so only languageCodes tells those entries apart.
     */
    static final String[] languageNames = {
        "English ", "Fran\u00e7ais", "Espa\u00f1ol", "Deutsch", "Italiano",
        "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587"
    };
    /**
     * Lists only the first five of the eight languages.
     */
    static final int[] languageIndices = { 0, 1, 2, 3, 4 };
    /**
     * Four names, the same count as spriteTextures and players.
     */
    static final String[] fseFileNames = { "FSE01", "FSE02", "FSE03", "FSE04" };
    static int screen;
    static int frameCounter;
    int cursorX;
    int menuSelection;
    int scrollOffset;
    int level;
    int rowHeight;
    int menuY;

    /** Fonts */
    static Font fontLarge;
    static Font fontSmall;
    static Font fontLargePlain;
    static Font boldFont;
    static Font fontSmallBold;
    static Font fontHud;
    static int hitCount;
    static int ammo;
    static int health;
    static int hudLineHeight;
    static int altitude;
    static int bigItemHeight;
    static Random random;
    static int maxScore;
    static int bonusPoints;
    static int killCount2;
    static int columnIndex;
    static int menuMax;
    static int phase;
    static int elapsed;
    static int missionIndex;
    static int[] renderBuffer = new int[4096];
    static int[] scratchBuffer;
    static int keyBits = 0;
    static int keyState;
    static int keys;
    static boolean fireFlag = false;
    static int frameDelay = 30;
    static int frameTime;
    static long lastFrameTime;
    static int keysPressed;
    static int repeatTimer;
    static Texture[] textures = new Texture[8];
    static Figure[] figures = new Figure[4];
    static Image[] images = new Image[20];
    static int imageIndex = 0;
    static int[][] bestScores = new int[2][3];
    static String[][] helpPages;
    static int messageIndex = 0;
    private static int hudState = 0;
    static String hudMessage = null;
    static Player[] players = new Player[4];
    private static Command backCommand;
    private static Command cmdSelect;
    private static Command cmdHelp;
    private static Command cmdRetry;
    static boolean alive = true;
    static boolean disposeGraphics = false;
    static boolean hasBoss = false;

    static int[] difficultyLevels = { 0, 3, 5, 10 };
    static int firstPage;
    static int counter;
    FigureLayout figureLayout;
    Effect3D effect;
    static int[] levelScores = new int[2];
    /**
     * Shared mutable scratch vector. Any method that writes it changes the value seen by every
     * other user, so it must not be held across calls.
     */
    static Vector3D tempVector = new Vector3D();
    static Vector3D cameraPosition = new Vector3D();
    static Vector3D axisForward = new Vector3D();
    static Vector3D axisUp = new Vector3D();
    static int cameraMode = 0;
    boolean createNewSave;
    RecordStore recordStore; 
    SaveData saveData;
    String storeName;
    static int savedProgress;
    static int difficulty;
    static MissionSlot activeUnit;
    static MissionStage activeEffect;
    static int bulletCount;
    static MissionSlot[] slots = new MissionSlot[2];
    static MissionStage[] effects = new MissionStage[3];
    static int[] enemyHealth;
    static Vector3D[] enemyPositions;
    static int[] effectData;
    static Vector3D[] effectPositions;
    static int menuChoice = 0;
    static int[] lastHits = new int[2];
    static int score;
    static int bulletTimer;
    static int damageTaken;
    static boolean clearScreen;
    static int stageCounter;
    static int killCount;
    static int missileCount;
    static int bombCount;
    static int activeMissiles;
    static int fireCooldown;
    static int bombCooldown;
    static int fuel;
    static int throttle;
    static int busyCount;
    static int flightMode;
    static int elapsedTime;
    static int messageTimer;
    static int gunHeat;
    static int missileCooldown;
    static int loadProgress = 0;
    static boolean loadFailed = false;
    static boolean resetPending = false;
    static boolean paused2 = false;

    // Camera and Vector
    static Vector3D eyePos = new Vector3D(0, 0, 0);
    /**
     * 4096 is the unit length in this library's fixed-point vectors, so this vector is one unit
     * along +Z.
     */
    static Vector3D cameraEye = new Vector3D(0, 0, 4096);
    /**
     * One unit along +Y, in the same 4096-per-unit scale.
     */
    static Vector3D cameraUp = new Vector3D(0, 4096, 0);
    static Vector3D eyeDir = new Vector3D();
    static Vector3D scratchB = new Vector3D();
    static Vector3D camPos = new Vector3D();
    static Vector3D camRot = new Vector3D();
    static Vector3D scratchE = new Vector3D();
    static Vector3D scratchF = new Vector3D();
    static Vector3D aircraftPos = new Vector3D();
    static Vector3D prevPlayerPos = new Vector3D();
    static Vector3D headingVector = new Vector3D();
    static Vector3D scratchC = new Vector3D();
    static int distanceCounter = 0;
    static int tempY = 0;
    static int afterburn = 0;
    static AffineTrans cameraTrans = new AffineTrans();
    static AffineTrans cameraTrans2 = new AffineTrans();
    static AffineTrans cockpitTrans = new AffineTrans();
    static AffineTrans lightTrans = new AffineTrans();
    static Vector3D cameraForward = new Vector3D();
    static Vector3D cameraRight = new Vector3D();
    static Vector3D cameraLook = new Vector3D();
    static AffineTrans bodyTrans2 = new AffineTrans();
    static AffineTrans groundTrans = new AffineTrans();
    static AffineTrans camTrans = new AffineTrans();
    static AffineTrans bodyTrans = new AffineTrans();
    static AffineTrans partTrans = new AffineTrans();
    static AffineTrans gunTrans = new AffineTrans();
    /**
     * Sixteen entries, each an index into gridVectors, so every value must stay within 0 to 8.
     */
    static final int[] gridCornerIndices = {0, 4, 8, 7, 7, 8, 6, 3, 4, 1, 5, 8, 8, 5, 2, 6};
    static Vector3D[] cornerVectors = new Vector3D[4];
    static Vector3D[] gridVectors = new Vector3D[9];
    String[] textLines;
    Light light;

    // Primitive command and vertex data for rendering
    static int[] batchCommand = {-33554431, -2046820352, 67383296, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Integer.MIN_VALUE};
    static int[] pointCommandBuffer = new int[108];
    static int[] spriteBatchCommand = {-33554431, -2046820351, 85987392};
    /**
     * The first eight values repeat as each group of spriteBatchParams. The array ends in
     * Integer.MIN_VALUE, as batchCommand does.
     */
    static int[] spriteBatchTail = {2400, 2400, 0, 0, 0, 63, 63, 0, Integer.MIN_VALUE};
    /**
     * Entries 5 to 12 equal sparkParams, so a change to one array needs the same change in the
     * other.
     */
    static int[] sparkCommand = {-2046820349, 83955776, 0, 0, 0, 600, 600, 0, 0, 0, 63, 63, 0};
    /**
     * The last value equals the only entry of lineColors.
     */
    static int[] lineCommandData = {33620992, 0, 0, 0, 0, 0, 0, 16776960};
    /**
     * Entries 5 to 12 equal flashParams, so keep the two arrays in step.
     */
    static int[] flashCommand = {-2046820350, 83955776, 0, 0, 0, 3000, 3000, 0, 0, 0, 63, 63, 0};
    static int[] smokeCommand = {-2046820350, 83955776, 0, 0, 0, 240, 240, 0, 64, 0, 127, 63, 3};
    static int[] batchVertices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] batchNormals = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] batchTexCoords = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] batchColors = new int[0];
    static int[] spriteBatchVertices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] spriteBatchNormals = new int[0];
    /**
     * Twenty-four copies of one eight-value group, the same as the first eight values of
     * spriteBatchTail. Changing one group leaves it out of step with the rest.
     */
    static int[] spriteBatchParams = {2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0,
            2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400,
            0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63,
            63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400,
            2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0,
            0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63,
            0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400,
            2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0,
            0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63,
            0, 2400, 2400, 0, 0, 0, 63, 63, 0, 2400, 2400, 0, 0, 0, 63, 63, 0};
    static int[] spriteBatchColors = new int[0];
    static int[] sparkVertices = {0, 0, 0};
    static int[] sparkNormals = new int[0];
    static int[] sparkParams = {600, 600, 0, 0, 0, 63, 63, 0};
    static int[] sparkColors = new int[0];
    static int[] lineVertices = {0, 0, 0, 0, 0, 0};
    static int[] lineNormals = new int[0];
    static int[] lineTexCoords = new int[0];
    static int[] lineColors = {16776960};
    static int lineCommand = 83890240;
    static int[] flashVertices = {0, 0, 0};
    static int[] flashNormals = new int[0];
    static int[] flashParams = {3000, 3000, 0, 0, 0, 63, 63, 0};
    static int[] flashColors = new int[0];
    static int[] smokeVertices = {0, 0, 0};
    static int[] smokeNormals = new int[0];
    static int[] smokeParams = {240, 240, 0, 64, 0, 127, 63, 0};
    static int[] smokeColors = new int[0];
    static Texture[] spriteTextures = new Texture[4];
}
