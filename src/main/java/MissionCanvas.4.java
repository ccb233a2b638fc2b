import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MissionCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Localised strings, indexed by fixed ids. A backslash inside a string marks a line break
     * where the drawing code splits it.
     */
    String[] texts = new String[109];
    /**
     * Set to true for the whole of paint.
     */
    public static boolean busy = false;
    public boolean bannerDrawn = false;
    static final String[] modelNames = { "fj39a03", "NewGround01", "F16C128_01", "F16C128_01" };
    /**
     * languageFiles and languageNames share one index. languageOrder maps a list position to that
     * index.
     */
    static final String[] languageFiles = { "english", "french", "spanish", "german", "italian", "chi_hk", "chi_sm", "chi_tw" };
    static final String[] languageNames = { "English ", "Français", "Español", "Deutsch", "Italiano", "中文", "中文", "中文" };
    static final int[] languageOrder = { 0, 1, 2, 3, 4 };
    static final String[] soundNames = { "FSE01", "FSE02", "FSE03", "FSE04" };
    static int screen;
    int originX;
    int originY;
    int marginX;
    int marginY;
    int contentTop;
    int menuY;
    static Font smallFont;
    static Font titleFont;
    static Font boldFont;
    static Font menuFont;
    static int lineHeight;
    static int menuLineHeight;
    static int boldLineHeight;
    static int hudLineHeight;
    static int rowSpacing;
    static int menuRowSpacing;
    static int selectedIndex;
    static int pendingLanguage;
    static int helpPage;
    static int helpTab;
    static int thirdRating;
    static int fourthRating;
    static int firstRating;
    static int secondRating;
    /**
     * Command list rebuilt each frame. It holds a header word, the sky entries, up to 16 effects,
     * one flare and 13 shots, which stays far below 4096.
     */
    static int[] renderBuffer = new int[4096];
    static Figure[] figures = new Figure[4];
    static Image[] images = new Image[20];
    static int optionFlags = 0;
    /**
     * Best scores by table (selectedIndex 0..1) and row (0..2).
     */
    static int[][] bestScores = new int[2][3];
    static String[][] helpPages;
    static String hudMessage = null;
    static boolean firstPaint = true;
    static boolean disposeGraphics = false;
    static boolean initialized = false;
    static int firstHelpPage;
    static int lastHelpPage;
    FigureLayout figureLayout;
    Effect3D effect;
    static Vector3D tempVector = new Vector3D();
    static Vector3D targetVector = new Vector3D();
    static int languageIndex = 0;
    boolean hideLoading;
    static MissionSlot mission;
    static MissionStage stage;
    static int[] shotData;
    static Vector3D[] shotVectors;
    static int[] effectData;
    static Vector3D[] effectPositions;
    static int score;
    static int damageTaken;
    static boolean flashScreen;
    static int flashTimer;
    static int weaponMode;
    static int lockCooldown;
    static int targetIndex;
    static int lockMode;
    static int elapsedTime;
    static int messageTimer;
    static int loadProgress = 0;
    static boolean paused = false;
    static Vector3D camPos = new Vector3D();
    static Vector3D camRot = new Vector3D();
    static Vector3D aircraftPos = new Vector3D();
    static Vector3D headingVector = new Vector3D();
    static int distanceCounter = 0;
    static int afterburn = 0;
    static AffineTrans cameraTrans = new AffineTrans();
    static AffineTrans viewTrans = new AffineTrans();
    static AffineTrans cockpitTrans = new AffineTrans();
    static AffineTrans spareTrans = new AffineTrans();
    static AffineTrans groundTrans = new AffineTrans();
    static AffineTrans workTrans = new AffineTrans();
    String[] menuItems;
    Light light;
    static int[] skyCommands = new int[108];
    /**
     * The per-primitive entries share one layout: 2..4 hold the position relative to the camera,
     * 5..6 the size, 8 the left texture edge and 10 the right edge.
     */
    static int[] shotSpriteEntry = { -2046820349, 83955776, 0, 0, 0, 600, 600, 0, 0, 0, 63, 63, 0 };
    /**
     * Indices 1..6 hold the line's two end points relative to the camera.
     */
    static int[] shotLineEntry = { 33620992, 0, 0, 0, 0, 0, 0, 16776960 };
    static int[] effectEntry = { -2046820350, 83955776, 0, 0, 0, 3000, 3000, 0, 0, 0, 63, 63, 0 };
    static int[] flareEntry = { -2046820350, 83955776, 0, 0, 0, 240, 240, 0, 64, 0, 127, 63, 3 };
    static int[] backgroundNormals = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static int[] backgroundTexCoords = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0 };
    static int[] backgroundColors = new int[0];
    static int[] skyNormals = new int[0];
    static int[] skyColors = new int[0];
    static int[] shotSpriteVertices = { 0, 0, 0 };
    static int[] shotSpriteNormals = new int[0];
    /**
     * Texture layout: 0..1 hold the size, 3..4 the top-left texel and 5..6 the bottom-right texel.
     */
    static int[] shotSpriteTexCoords = { 600, 600, 0, 0, 0, 63, 63, 0 };
    static int[] shotSpriteColors = new int[0];
    static int[] shotLineVertices = { 0, 0, 0, 0, 0, 0 };
    static int[] shotLineNormals = new int[0];
    static int[] shotLineTexCoords = new int[0];
    static int[] shotLineColors = { 16776960 };
    static int effectCommand = 83890240;
    static int[] effectVertices = { 0, 0, 0 };
    static int[] effectNormals = new int[0];
    static int[] effectTexCoords = { 3000, 3000, 0, 0, 0, 63, 63, 0 };
    static int[] effectColors = new int[0];
    static int[] flareVertices = { 0, 0, 0 };
    static int[] flareNormals = new int[0];
    static int[] flareTexCoords = { 240, 240, 0, 64, 0, 127, 63, 0 };
    static int[] flareColors = new int[0];
    /**
     * textures[0] is used for the background quad, [1] the sky, [2] effects and the flare, and [3]
     * shots.
     */
    static Texture[] textures = new Texture[4];
    Image backBuffer;
    Graphics3D graphics3D;
    Graphics backGraphics;

    public void paint(Graphics graphics) {
        if (!initialized) {
            return;
        }
        busy = true;
        if (firstPaint) {
            graphics.setColor(0, 0, 0);
            // This one-time fill is offset by the negative origin, so it starts at the device's
            // top-left corner rather than at the translated origin.
            graphics.fillRect(-originX, -originY, 176, 220);
            firstPaint = false;
        }
        // Language entries 5 and above get rows one pixel taller, 18/22 instead of 17/21. These
        // heights are reset on every paint, so a language switch applies on the next frame.
        if (languageOrder[languageIndex] >= 5) {
            lineHeight = 18;
            boldLineHeight = 18;
            rowSpacing = 22;
            menuLineHeight = 18;
            hudLineHeight = 18;
            menuRowSpacing = 22;
        } else {
            lineHeight = 17;
            boldLineHeight = 17;
            rowSpacing = 21;
            menuLineHeight = 17;
            hudLineHeight = 17;
            menuRowSpacing = 21;
        }
        backGraphics.setFont(titleFont);
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 176, 220);
        backGraphics.setClip(0, 0, 176, 220);
        if (screen == 23 || screen == 24) {
            // Micro3D uses 4096 as 1.0. Turning world down (0,-4096,0) by viewTrans keeps the
            // light fixed to the world as the camera turns. The ambient level of 3481 is about
            // 0.85.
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
                // The textured background quad is drawn with a parallel projection under
                // cameraTrans before the perspective is set. Everything rendered later draws over
                // it.
                graphics3D.renderPrimitives(textures[0], 0, 0, figureLayout, effect, 67121152, 4, backgroundVertices, backgroundNormals, backgroundTexCoords, backgroundColors);
                graphics3D.flush();
            } catch (Exception exception) {
                exception.printStackTrace();
                // Recovery after a render failure: the context is released and disposed, then a
                // new Graphics3D is bound to the back buffer. The finally block then releases the
                // new one, so no bind is left open.
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
                graphics3D.dispose();
                graphics3D = null;
                graphics3D = new Graphics3D();
                graphics3D.bind(backGraphics);
            } finally {
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
            }
            // Near 1, far 30000, and a view angle of 683 in 4096-per-turn units, about 60 degrees
            // (683 * 360 / 4096).
            figureLayout.setPerspective(1, 30000, 683);
            tempVector.x = 0;
            tempVector.y = 0;
            tempVector.z = 4096;
            workTrans.setIdentity();
            rotateTransZ(workTrans, camRot.z);
            rotateTransX(workTrans, camRot.x);
            rotateTransY(workTrans, camRot.y);
            tempVector = workTrans.transform(tempVector);
            // Angles use 4096 units per turn. The ground is skipped while the camera pitch lies in
            // 2390..3754, or once the camera is at or above 19600.
            if ((camRot.x > 3754 || camRot.x < 2390) && camPos.y < 19600) {
                groundTrans.setIdentity();
                // Java's % keeps the sign of the dividend, so the ground shift always stays inside
                // one 5000-unit tile and the ground figure repeats every 5000 units. Example:
                // camPos.x = 12300 gives m03 = -2300, and -12300 gives 2300.
                groundTrans.m03 = -camPos.x % 5000;
                // Places the ground plane 500 units below world height 0, measured from the
                // camera.
                groundTrans.m13 = -camPos.y - 500;
                groundTrans.m23 = -camPos.z % 5000;
                // The model translation is relative to the camera, and viewTrans is applied on the
                // left. The product maps ground space straight to view space.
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
                    graphics3D = null;
                    graphics3D = new Graphics3D();
                    graphics3D.bind(backGraphics);
                } finally {
                    try {
                        graphics3D.release(backGraphics);
                    } catch (Exception _ex) {
                    }
                }
            }
            graphics3D.bind(backGraphics);
            // first pass: sky and sprites, second pass: figures
            int pass = 1;
            // pass starts at 1 and is flipped by XOR, so the first iteration draws the primitives
            // and the second draws the figures.
            for (int i2 = 0; i2 < 2; i2++) {
                if (pass == 0) {
                    effect.setLight(light);
                    figureLayout.setAffineTrans(cockpitTrans);
                    try {
                        graphics3D.renderFigure(figures[0], 0, 0, figureLayout, effect);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                        graphics3D.dispose();
                        graphics3D = null;
                        graphics3D = new Graphics3D();
                        graphics3D.bind(backGraphics);
                    }
                    for (int j2 = 0; j2 < stage.objectCount; j2++) {
                        // objectData holds 28 ints per object, and field 18 selects which objects
                        // are drawn. Values 1..4 are rendered here, while the radar and the target
                        // arrow only use 1..3.
                        if (stage.objectData[j2 * 28 + 18] >= 1 && stage.objectData[j2 * 28 + 18] <= 3 || stage.objectData[j2 * 28 + 18] == 4) {
                            int l1 = stage.objectPositions[j2 * 2 + 0].x - camPos.x;
                            int i = stage.objectPositions[j2 * 2 + 0].y - camPos.y;
                            int j1 = stage.objectPositions[j2 * 2 + 0].z - camPos.z;
                            // The squared distance is computed in long because int overflows once
                            // any offset passes about 46341. 900000000 is 30000², the same as the
                            // far plane given to setPerspective, so objects beyond the drawn range
                            // are skipped.
                            if ((long) l1 * l1 + (long) i * i + (long) j1 * j1 < 900000000L) {
                                workTrans.setIdentity();
                                // When field 6 is 1, the object stays unrotated unless field 12 is
                                // non-zero. In that case it gets a half turn (2048) about Y before
                                // its own Z, X and Y rotations.
                                if (stage.objectData[j2 * 28 + 6] == 1) {
                                    if (stage.objectData[j2 * 28 + 12] != 0) {
                                        rotateTransY(workTrans, 2048);
                                        rotateTransZ(workTrans, stage.objectData[j2 * 28 + 23]);
                                        rotateTransX(workTrans, stage.objectData[j2 * 28 + 21]);
                                        rotateTransY(workTrans, stage.objectData[j2 * 28 + 22]);
                                    }
                                } else {
                                    rotateTransX(workTrans, stage.objectData[j2 * 28 + 21]);
                                    rotateTransY(workTrans, stage.objectData[j2 * 28 + 22]);
                                }
                                workTrans.m03 = l1;
                                workTrans.m13 = i;
                                workTrans.m23 = j1;
                                workTrans.mul(viewTrans, workTrans);
                                figureLayout.setAffineTrans(workTrans);
                                try {
                                    // figures has four entries, so fields 10 here and 6 of
                                    // groundObjects must be 0 or 1 to pick figures[2] or
                                    // figures[3].
                                    graphics3D.renderFigure(figures[2 + stage.objectData[j2 * 28 + 10]], 0, 0, figureLayout, effect);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    try {
                                        graphics3D.release(backGraphics);
                                    } catch (Exception _ex) {
                                    }
                                    graphics3D.dispose();
                                    graphics3D = null;
                                    graphics3D = new Graphics3D();
                                    graphics3D.bind(backGraphics);
                                }
                            }
                        }
                    }
                    // groundObjects holds 8 ints per entry: 0..2 position, 3..5 rotation about X,
                    // Y and Z, and 6 the model offset. stage.counts[3] gives how many entries are
                    // used.
                    for (int k1 = 0; k1 < stage.counts[3]; k1++) {
                        int k2 = stage.groundObjects[k1 * 8 + 0] - camPos.x;
                        int j3 = stage.groundObjects[k1 * 8 + 1] - camPos.y;
                        int k3 = stage.groundObjects[k1 * 8 + 2] - camPos.z;
                        if ((long) k2 * k2 + (long) j3 * j3 + (long) k3 * k3 < 900000000L) {
                            workTrans.setIdentity();
                            rotateTransZ(workTrans, stage.groundObjects[k1 * 8 + 5]);
                            rotateTransX(workTrans, stage.groundObjects[k1 * 8 + 3]);
                            rotateTransY(workTrans, stage.groundObjects[k1 * 8 + 4]);
                            workTrans.m03 = k2;
                            workTrans.m13 = j3;
                            workTrans.m23 = k3;
                            workTrans.mul(viewTrans, workTrans);
                            figureLayout.setAffineTrans(workTrans);
                            try {
                                graphics3D.renderFigure(figures[2 + stage.groundObjects[k1 * 8 + 6]], 0, 0, figureLayout, effect);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                try {
                                    graphics3D.release(backGraphics);
                                } catch (Exception _ex) {
                                }
                                graphics3D.dispose();
                                graphics3D = null;
                                graphics3D = new Graphics3D();
                                graphics3D.bind(backGraphics);
                            }
                        }
                    }
                    effect.setLight(null);
                } else {
                    int j = 0;
                    // renderBuffer records, as a flat command list, each primitive drawn in this
                    // pass. It starts with a header word, and each entry is appended at j.
                    renderBuffer[j++] = -33554431;
                    figureLayout.setAffineTrans(viewTrans);
                    // The sky dome is drawn only when the aircraft is at or above 9000.
                    if (aircraftPos.y >= 9000) {
                        // Copies skyCommands without its first and last entries. j then moves on
                        // by the same count.
                        System.arraycopy(skyCommands, 1, renderBuffer, j, skyCommands.length - 2);
                        j += skyCommands.length - 2;
                        graphics3D.renderPrimitives(textures[1], 0, 0, figureLayout, effect, 83890240, 32, skyVertices, skyNormals, skyTexCoords, skyColors);
                    }
                    for (int k = 0; k < 16; k++) {
                        // effectData holds 2 ints per slot: 0 is the type and 1 a countdown. Only
                        // slots whose countdown is still positive are drawn, up to 16 slots.
                        if (effectData[k * 2 + 1] > 0) {
                            effectEntry[2] = effectPositions[k * 1 + 0].x - camPos.x;
                            effectEntry[3] = effectPositions[k * 1 + 0].y - camPos.y;
                            effectEntry[4] = effectPositions[k * 1 + 0].z - camPos.z;
                            effectVertices[0] = effectEntry[2];
                            effectVertices[1] = effectEntry[3];
                            effectVertices[2] = effectEntry[4];
                            if ((long) effectEntry[2] * effectEntry[2] + (long) effectEntry[3] * effectEntry[3] + (long) effectEntry[4] * effectEntry[4] < 900000000L) {
                                // Type 1 is a 3000-unit sprite, type 0 a 600-unit one, and types 2
                                // and 3 use another command at 400 and 600. Any other type keeps
                                // the values left in effectEntry and effectCommand by the previous
                                // slot.
                                if (effectData[k * 2 + 0] == 1) {
                                    effectEntry[1] = 83955776;
                                    effectEntry[5] = 3000;
                                    effectEntry[6] = 3000;
                                    // Types 0 and 1 use the second 64-texel cell (u = 64) while
                                    // the countdown is above 2, and the first cell after that.
                                    if (effectData[k * 2 + 1] > 2) {
                                        effectEntry[8] = 64;
                                    } else {
                                        effectEntry[8] = 0;
                                    }
                                    effectCommand = 83890240;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[k * 2 + 0] == 0) {
                                    effectEntry[1] = 83955776;
                                    effectEntry[5] = 600;
                                    if (effectData[k * 2 + 1] > 2) {
                                        effectEntry[8] = 64;
                                    } else {
                                        effectEntry[8] = 0;
                                    }
                                    effectEntry[6] = 600;
                                    effectCommand = 83890240;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[k * 2 + 0] == 2) {
                                    effectEntry[1] = 83955808;
                                    effectEntry[5] = 400;
                                    effectEntry[6] = 400;
                                    effectEntry[8] = 0;
                                    effectCommand = 83890272;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                } else if (effectData[k * 2 + 0] == 3) {
                                    effectEntry[1] = 83955808;
                                    effectEntry[5] = 600;
                                    effectEntry[6] = 600;
                                    effectEntry[8] = 0;
                                    effectCommand = 83890272;
                                    effectTexCoords[0] = effectEntry[5];
                                    effectTexCoords[1] = effectEntry[6];
                                    effectTexCoords[3] = effectEntry[8];
                                }
                                // The right texture edge is always the left edge plus 63, so each
                                // sprite maps one 64-texel cell. Example: u = 64 gives 127.
                                effectEntry[10] = effectEntry[8] + 63;
                                effectTexCoords[5] = effectTexCoords[3] + 63;
                                System.arraycopy(effectEntry, 0, renderBuffer, j, effectEntry.length);
                                j += effectEntry.length;
                                graphics3D.renderPrimitives(textures[2], 0, 0, figureLayout, effect, effectCommand, 1, effectVertices, effectNormals, effectTexCoords, effectColors);
                            }
                        }
                    }
                    // The flare blinks: it is drawn only on paints where flashTimer is odd.
                    if (flashTimer > 0 && (flashTimer & 1) == 1) {
                        tempVector.x = 0;
                        tempVector.y = 0;
                        tempVector.z = 300;
                        workTrans.setIdentity();
                        // Only pitch and yaw are applied. The flare sits 300 units ahead on the
                        // view axis, and a sprite does not need roll.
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
                        graphics3D.renderPrimitives(textures[2], 0, 0, figureLayout, effect, 83890240, 1, flareVertices, flareNormals, flareTexCoords, flareColors);
                    }
                    // shotData holds 4 ints per slot for 13 slots: 0 is the type and 1 the
                    // lifetime. shotVectors holds two vectors per slot: a position and an offset.
                    for (int l = 0; l < 13; l++) {
                        if (shotData[l * 4 + 1] > 0) {
                            // Types 1 and 3 are drawn as sprites. Every other type is a line from
                            // the position to position plus offset.
                            if (shotData[l * 4 + 0] != 1 && shotData[l * 4 + 0] != 3) {
                                shotLineEntry[1] = shotVectors[l * 2 + 0].x - camPos.x;
                                shotLineEntry[2] = shotVectors[l * 2 + 0].y - camPos.y;
                                shotLineEntry[3] = shotVectors[l * 2 + 0].z - camPos.z;
                                shotLineEntry[4] = shotVectors[l * 2 + 0].x + shotVectors[l * 2 + 1].x - camPos.x;
                                shotLineEntry[5] = shotVectors[l * 2 + 0].y + shotVectors[l * 2 + 1].y - camPos.y;
                                shotLineEntry[6] = shotVectors[l * 2 + 0].z + shotVectors[l * 2 + 1].z - camPos.z;
                                shotLineVertices[0] = shotLineEntry[1];
                                shotLineVertices[1] = shotLineEntry[2];
                                shotLineVertices[2] = shotLineEntry[3];
                                shotLineVertices[3] = shotLineEntry[4];
                                shotLineVertices[4] = shotLineEntry[5];
                                shotLineVertices[5] = shotLineEntry[6];
                                // Line shots are culled by the distance of their far end only.
                                if ((long) shotLineEntry[4] * shotLineEntry[4] + (long) shotLineEntry[5] * shotLineEntry[5] + (long) shotLineEntry[6] * shotLineEntry[6] < 900000000L) {
                                    System.arraycopy(shotLineEntry, 0, renderBuffer, j, shotLineEntry.length);
                                    j += shotLineEntry.length;
                                    graphics3D.renderPrimitives(textures[3], 0, 0, figureLayout, effect, 33555456, 1, shotLineVertices, shotLineNormals, shotLineTexCoords, shotLineColors);
                                }
                            } else {
                                shotSpriteEntry[2] = shotVectors[l * 2 + 0].x - camPos.x;
                                shotSpriteEntry[3] = shotVectors[l * 2 + 0].y - camPos.y;
                                shotSpriteEntry[4] = shotVectors[l * 2 + 0].z - camPos.z;
                                shotSpriteVertices[0] = shotSpriteEntry[2];
                                shotSpriteVertices[1] = shotSpriteEntry[3];
                                shotSpriteVertices[2] = shotSpriteEntry[4];
                                if ((long) shotSpriteEntry[2] * shotSpriteEntry[2] + (long) shotSpriteEntry[3] * shotSpriteEntry[3] + (long) shotSpriteEntry[4] * shotSpriteEntry[4] < 900000000L) {
                                    System.arraycopy(shotSpriteEntry, 0, renderBuffer, j, shotSpriteEntry.length);
                                    j += shotSpriteEntry.length;
                                    graphics3D.renderPrimitives(textures[3], 0, 0, figureLayout, effect, 83890240, 1, shotSpriteVertices, shotSpriteNormals, shotSpriteTexCoords, shotSpriteColors);
                                }
                            }
                        }
                    }
                    // The end words are appended only if something followed the header word.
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
            if (flashScreen) {
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(0, 0, 176, 220);
                flashScreen = false;
            }
            // Operator precedence makes this (29 + (-heading >> 5)) & 127. The heading uses 4096
            // units per turn, so the shift gives 128 steps per turn, which matches the 128-pixel
            // compass strip in images[3]. Example: heading 1024 gives 29 - 32 = -3, and masking
            // that gives 125.
            int compassOffset = 29 + (-headingVector.y >> 5) & 0x7f;
            // The compass window is 70 pixels wide at x=53. When it runs past the strip's right
            // edge it is drawn in two clipped pieces. Example: offset 100 gives i1 = 28, so the
            // strip's last 28 pixels are drawn first and its first 42 pixels fill the rest.
            if (compassOffset + 70 > 128) {
                int i1 = 128 - compassOffset;
                backGraphics.setClip(53, 9, i1, 10);
                backGraphics.drawImage(images[3], 53 - compassOffset, 9, 0x10 | 4);
                backGraphics.setClip(53 + i1, 9, 70 - i1, 10);
                backGraphics.drawImage(images[3], 53 + i1, 9, 0x10 | 4);
            } else {
                backGraphics.setClip(53, 9, 70, 10);
                backGraphics.drawImage(images[3], 53 - compassOffset - 2, 9, 0x10 | 4);
            }
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.drawImage(images[2], 176 - images[2].getWidth() >> 1, 3, 0x10 | 4);
            backGraphics.drawImage(images[5], 3, 220 - images[5].getHeight(), 0x10 | 4);
            // Parsed as (1 - y/200) & 31, so the altitude tape scrolls one 32-pixel period every
            // 6400 altitude units. The offset always stays in 0..31.
            int altitudeOffset = 1 - aircraftPos.y / 200 & 0x1f;
            // When the 30-pixel view passes the end of the 32-pixel period, the tape is drawn
            // twice. The second copy fills the wrapped part below the first.
            if (altitudeOffset + 30 > 32) {
                int j1 = 32 - altitudeOffset;
                backGraphics.setClip(140, 169, 12, j1 - 4);
                backGraphics.drawImage(images[1], 140, 165 - altitudeOffset, 0x10 | 4);
                backGraphics.setClip(140, 165 + j1, 12, altitudeOffset);
                backGraphics.drawImage(images[1], 140, 165 + j1, 0x10 | 4);
            } else {
                backGraphics.setClip(140, 169, 12, 26);
                backGraphics.drawImage(images[1], 140, 165 - altitudeOffset, 0x10 | 4);
            }
            backGraphics.setClip(0, 0, 176, 220);
            backGraphics.drawImage(images[0], 176 - images[0].getWidth() - 4, 220 - images[0].getHeight() - 4, 0x10 | 4);
            // images[6..15] are the digits 0..9. Three digits are drawn right to left, so counts
            // above 999 show only their last three digits.
            for (int j2 = distanceCounter, k2 = 2; k2 >= 0; k2--) {
                backGraphics.drawImage(images[6 + j2 % 10], 10 + k2 * 14, 187, 0x10 | 4);
                j2 /= 10;
            }
            // The altitude readout shows (y + 2) / 3 as five digits. Example: y = 3000 gives 1000,
            // shown as 01000.
            for (int k2 = (aircraftPos.y + 2) / 3, l2 = 4; l2 >= 0; l2--) {
                backGraphics.drawImage(images[6 + k2 % 10], 121 + l2 * 10, 206, 2 | 4);
                k2 /= 10;
            }
            backGraphics.drawImage(images[4], 2, 2, 0x10 | 4);
            backGraphics.setColor(0xff0000);
            // radar
            for (int l2 = 0; l2 < stage.objectCount; l2++) {
                if (stage.objectData[l2 * 28 + 18] >= 1 && stage.objectData[l2 * 28 + 18] <= 3) {
                    int i3 = (stage.objectPositions[l2 * 2 + 0].z - aircraftPos.z) / 10;
                    int l3 = (stage.objectPositions[l2 * 2 + 0].x - aircraftPos.x) / 10;
                    // The offsets are divided by 10 before squaring, and the sum is clamped to int
                    // range because Util3D.sqrt takes an int.
                    long l4 = (long) i3 * i3 + (long) l3 * l3;
                    if (l4 > 0x7fffffffL) {
                        l4 = 0x7fffffffL;
                    }
                    // The radar distance is the scaled distance divided by 374. Beyond 8 the
                    // distance is compressed by half. Example: 12 becomes 12 - 2 = 10.
                    int j5 = Util3D.sqrt((int) l4) / 187 / 2;
                    if (j5 >= 8) {
                        j5 -= j5 - 8 >> 1;
                    }
                    // The bearing is taken relative to the heading, and 1024 adds a quarter turn
                    // so the result lines up with the radar's up direction.
                    int k5 = lookupTrig(l3, i3) - headingVector.y + 1024;
                    // Targets within radar range (radius 14) are drawn as dots. Targets beyond it
                    // are drawn as an edge arrow pointing their way.
                    if (j5 < 15) {
                        int i6 = (Util3D.cos(k5) * j5 >> 12) + 16;
                        int k6 = -(Util3D.sin(k5) * j5 >> 12) + 16;
                        // The dot turns yellow only for the locked target, while lockMode is 1 and
                        // the cooldown has run out.
                        if (l2 == targetIndex && lockMode == 1 && lockCooldown == 0) {
                            backGraphics.setColor(0xffff00);
                        } else {
                            backGraphics.setColor(0xff0000);
                        }
                        // Scales the 32-pixel layout by 22/15 to fit the radar image. The centre
                        // 16 maps to 16*22/15 = 23, the same centre the edge arrow uses.
                        i6 = (i6 * 22) / 15;
                        k6 = (k6 * 22) / 15;
                        backGraphics.fillRect(i6 + 1, k6 + 1, 2, 2);
                    } else {
                        int j6 = (Util3D.cos(k5) * 22 >> 12) + 23;
                        int l6 = -(Util3D.sin(k5) * 22 >> 12) + 23;
                        int j7[] = {
                            0, -5, 5
                        };
                        int k7[] = {
                            -4, 0, 0
                        };
                        // The triangle has its tip at (0,-4) and base corners at (±5,0). It is
                        // rotated to the bearing and moved to radius 22 from the centre at 23.
                        workTrans.setIdentity();
                        rotateTransZ(workTrans, -k5 + 1024);
                        for (int l7 = 0; l7 < 3; l7++) {
                            tempVector.x = j7[l7];
                            tempVector.y = k7[l7];
                            tempVector.z = 0;
                            tempVector = workTrans.transform(tempVector);
                            j7[l7] = tempVector.x + j6 + 2;
                            k7[l7] = tempVector.y + l6 + 2;
                        }

                        backGraphics.setColor(0xff0000);
                        backGraphics.fillTriangle(j7[0], k7[0], j7[1], k7[1], j7[2], k7[2]);
                    }
                }
            }

            backGraphics.setFont(smallFont);
            backGraphics.setColor(255, 0, 0);
            // elapsedTime is in milliseconds and is shown as mm:ss. Example: 125000 gives 02:05.
            int j3 = elapsedTime / 1000;
            String s = padZero(j3 / 60, 2) + ":" + padZero(j3 % 60, 2);
            backGraphics.drawString(s, 88, 3 + images[2].getHeight() + 4, 0x10 | 1);
            int k3 = 176 + images[2].getWidth() >> 1;
            int i4 = 176 - images[2].getWidth() >> 1;
            // The lock label is shown only when both low bits of mission.flags are set.
            if ((mission.flags & 3) == 3) {
                if (lockMode == 0) {
                    backGraphics.drawString(texts[101], 176, 2 + lineHeight * 2, 0x10 | 8);
                } else {
                    int l4 = (i4 - smallFont.stringWidth(texts[101]) >> 1) + k3;
                    int k5 = 5 + images[2].getHeight() + 4;
                    backGraphics.setColor(0, 191, 0);
                    // In lock mode a green box is drawn behind texts[102]. The label is red when
                    // weaponMode is 0 and the lock cooldown is 0, and black otherwise.
                    backGraphics.fillRect(176 - smallFont.stringWidth(texts[102]) - 1, 2 + lineHeight * 2, smallFont.stringWidth(texts[102]), lineHeight);
                    if (weaponMode == 0 && lockCooldown == 0) {
                        backGraphics.setColor(255, 0, 0);
                    } else {
                        backGraphics.setColor(0, 0, 0);
                    }
                    backGraphics.drawString(texts[102], 176, 2 + lineHeight * 2, 0x10 | 8);
                    backGraphics.setColor(255, 0, 0);
                }
            }
            // A negative score is shown as 0.
            int j4 = score;
            if (j4 < 0) {
                j4 = 0;
            }
            backGraphics.drawString(padLeft(j4, 3) + texts[82], 176, 2, 0x10 | 8);
            if (damageTaken > 0) {
                // Integrity is shown as the percentage of maxDamage not yet taken, so maxDamage
                // must be non-zero. Example: damage 30 of 120 gives 75, drawn in yellow. Values
                // are capped at 99 so they fit the two-digit field.
                int i5 = 100 - (damageTaken * 100) / mission.maxDamage;
                if (i5 > 99) {
                    i5 = 99;
                }
                // The colour is white at 50 or below, yellow at 80 or below, and red otherwise.
                if (i5 <= 50) {
                    backGraphics.setColor(255, 255, 255);
                } else if (i5 <= 80) {
                    backGraphics.setColor(255, 255, 0);
                } else {
                    backGraphics.setColor(255, 0, 0);
                }

                backGraphics.drawString(texts[22] + " " + padLeft(i5, 2) + "%", 176, 2 + lineHeight, 0x10 | 8);
                backGraphics.setColor(255, 0, 0);
            }
            if (hudMessage != null) {
                backGraphics.setFont(menuFont);
                backGraphics.setColor(255, 0, 0);
                String s1 = hudMessage;
                // A backslash splits the message into up to three lines. The second line sits at y
                // = 92, with the first above it and the third below it.
                int l5 = s1.indexOf("\\");
                if (l5 != -1) {
                    String s2 = s1.substring(0, l5);
                    String s3 = s1.substring(l5 + 1, s1.length());
                    backGraphics.drawString(s2, 88, 92 - lineHeight, 0x40 | 1);
                    int k6 = s3.indexOf("\\");
                    if (k6 != -1) {
                        String s5 = s3.substring(k6 + 1, s3.length());
                        s3 = s3.substring(0, k6);
                        backGraphics.drawString(s5, 88, 92 + lineHeight, 0x40 | 1);
                    }
                    backGraphics.drawString(s3, 88, 92, 0x40 | 1);
                } else {
                    backGraphics.drawString(s1, 88, 92, 0x40 | 1);
                }
                // The message stays for messageTimer paints and is cleared when the count reaches
                // zero.
                if (--messageTimer == 0) {
                    hudMessage = null;
                }
            }
            // arrow towards the nearest target when it is off screen
            long l5 = Long.MAX_VALUE;
            int k7 = -1;
            // The nearest target is picked from objectDistances, among objects whose field 18 is
            // 1..3. k7 stays -1 when there are none.
            for (int i8 = 0; i8 < stage.objectCount; i8++) {
                if (stage.objectData[i8 * 28 + 18] >= 1 && stage.objectData[i8 * 28 + 18] <= 3 && stage.objectDistances[i8 * 1 + 0] < l5) {
                    l5 = stage.objectDistances[i8 * 1 + 0];
                    k7 = i8;
                }
            }

            if (k7 != -1) {
                targetVector.x = stage.objectPositions[k7 * 2 + 0].x - camPos.x;
                targetVector.y = stage.objectPositions[k7 * 2 + 0].y - camPos.y;
                targetVector.z = stage.objectPositions[k7 * 2 + 0].z - camPos.z;
                // A zero vector cannot be normalised, so a target at the camera position gets no
                // arrow.
                if (targetVector.x != 0 || targetVector.y != 0 || targetVector.z != 0) {
                    targetVector.unit();
                    tempVector.x = 0;
                    tempVector.y = 0;
                    tempVector.z = 4096;
                    workTrans.setIdentity();
                    rotateTransZ(workTrans, camRot.z);
                    rotateTransX(workTrans, camRot.x);
                    rotateTransY(workTrans, camRot.y);
                    tempVector = workTrans.transform(tempVector);
                    // Both vectors are about 4096 long, so the full product is about 4096² =
                    // 16777216. 13953925 / 16777216 is about 0.83, roughly a 34-degree cone around
                    // the view direction. The edge arrow is drawn only when the nearest target is
                    // outside that cone.
                    if (targetVector.x * tempVector.x + targetVector.y * tempVector.y + targetVector.z * tempVector.z < 13953925) {
                        // Undoes yaw and then pitch, in the reverse order of the forward rotation.
                        // This puts the target direction in camera space, so its x/y angle is its
                        // direction on screen.
                        workTrans.setIdentity();
                        rotateTransY(workTrans, -camRot.y);
                        rotateTransX(workTrans, -camRot.x);
                        targetVector = workTrans.transform(targetVector);
                        int l8[] = {
                            0, 8, 8
                        };
                        int k9[] = {
                            0, -7, 7
                        };
                        // The angle is corrected for camera roll and masked to one turn (0..4095).
                        int j10 = lookupTrig(targetVector.y, targetVector.x) - camRot.z & 0xfff;
                        // Places the arrow on an ellipse with radii 73 by 91 around the screen
                        // centre (88,110). This keeps it inside the 176x220 buffer: 88-73 = 15 and
                        // 110-91 = 19.
                        int l10 = -(Util3D.cos(j10) * 73 >> 12) + 88;
                        int i11 = -(Util3D.sin(j10) * 91 >> 12) + 110;
                        workTrans.setIdentity();
                        rotateTransZ(workTrans, j10);
                        for (int i12 = 0; i12 < 3; i12++) {
                            tempVector.x = l8[i12];
                            tempVector.y = k9[i12];
                            tempVector.z = 0;
                            tempVector = workTrans.transform(tempVector);
                            l8[i12] = tempVector.x + l10;
                            k9[i12] = tempVector.y + i11;
                        }

                        backGraphics.setColor(0xff0000);
                        backGraphics.fillTriangle(l8[0], k9[0], l8[1], k9[1], l8[2], k9[2]);
                    }
                }
            }
            // The centre reticle is shown when either low bit of mission.flags is set.
            if ((mission.flags & 3) != 0) {
                backGraphics.drawImage(images[18], 88, 110, 1 | 2);
            }
        } else if (screen == 2 || screen == 3 || screen == 21 || screen == 4 || screen == 5 || screen == 6 || screen == 7 || screen == 12 || screen == 13 || screen == 10 || screen == 11 || screen == 8 || screen == 9 || screen == 14 || screen == 15 || screen == 16 || screen == 17) {
            // Menu screens reuse the in-flight background, sky and figures[0] rendering, but
            // without ground, objects or the HUD.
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
                graphics3D.renderPrimitives(textures[0], 0, 0, figureLayout, effect, 67121152, 4, backgroundVertices, backgroundNormals, backgroundTexCoords, backgroundColors);
                graphics3D.flush();
            } catch (Exception exception2) {
                exception2.printStackTrace();
                try {
                    graphics3D.release(backGraphics);
                } catch (Exception _ex) {
                }
                graphics3D.dispose();
                graphics3D = null;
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
            for (int i2 = 0; i2 < 2; i2++) {
                if (pass == 0) {
                    figureLayout.setAffineTrans(cockpitTrans);
                    effect.setLight(light);
                    try {
                        graphics3D.bind(backGraphics);
                        graphics3D.renderFigure(figures[0], 0, 0, figureLayout, effect);
                        graphics3D.flush();
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                        graphics3D.dispose();
                        graphics3D = null;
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
                    // After the header, the sky commands are copied without their first and last
                    // entries. The list is then closed with a single Integer.MIN_VALUE.
                    System.arraycopy(skyCommands, 1, renderBuffer, j, skyCommands.length - 2);
                    int end = j + (skyCommands.length - 2);
                    renderBuffer[end] = Integer.MIN_VALUE;
                    figureLayout.setAffineTrans(viewTrans);
                    try {
                        graphics3D.bind(backGraphics);
                        graphics3D.renderPrimitives(textures[1], 0, 0, figureLayout, effect, 83890240, 32, skyVertices, skyNormals, skyTexCoords, skyColors);
                        graphics3D.flush();
                    } catch (Exception exception3) {
                        exception3.printStackTrace();
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                        graphics3D.dispose();
                        graphics3D = null;
                        graphics3D = new Graphics3D();
                        graphics3D.bind(backGraphics);
                        for (int k = 0; k < end + 1; k++) {
                        }
                    } finally {
                        try {
                            graphics3D.release(backGraphics);
                        } catch (Exception _ex) {
                        }
                    }
                }
                pass ^= 1;
            }

            if (screen == 21) {
                backGraphics.setColor(0, 0, 0);
                // This shadow pattern is used on all these screens: the first pass draws black
                // text offset by one pixel, then the colour turns white for the pass at the true
                // position.
                for (int k3 = 1; k3 >= 0; k3--) {
                    String s6 = mission.name;
                    backGraphics.setFont(titleFont);
                    backGraphics.drawString(s6, (176 - titleFont.stringWidth(s6)) / 2 + k3, 10 + k3, 0x10 | 4);
                    backGraphics.setFont(smallFont);
                    String s8 = "(" + texts[85] + ")";
                    int l8 = s8.indexOf("\\");
                    if (l8 != -1) {
                        String s10 = s8.substring(0, l8);
                        String s12 = s8.substring(l8 + 1, s8.length());
                        backGraphics.drawString(s10, k3 + marginX, k3 + 220 - lineHeight * 2 - marginY, 0x10 | 4);
                        backGraphics.drawString(s12, k3 + marginX, k3 + 220 - lineHeight - marginY, 0x10 | 4);
                    } else {
                        backGraphics.drawString(s8, k3 + marginX, k3 + 220 - lineHeight - marginY, 0x10 | 4);
                    }
                    int l = 220 - lineHeight * 3 - marginY;
                    backGraphics.drawString(texts[17], k3 + marginX, k3 + l, 0x10 | 4);
                    // Ratings are scaled by 56/4096, so 4096 maps to 56. S is above 49, A above 38
                    // and B above 27. Example: 3700 * 56 >> 12 = 50, which is S.
                    int l9 = (56 * firstRating) >> 12;
                    String s3 = l9 > 49 ? "S" : l9 > 38 ? "A" : l9 > 27 ? "B" : "C";
                    backGraphics.drawString(s3, k3 + 176 - marginX, k3 + l, 0x10 | 8);
                    l -= lineHeight;
                    backGraphics.drawString(texts[6], k3 + marginX, k3 + l, 0x10 | 4);
                    l9 = (56 * secondRating) >> 12;
                    s3 = l9 > 49 ? "S" : l9 > 38 ? "A" : l9 > 27 ? "B" : "C";
                    backGraphics.drawString(s3, k3 + 176 - marginX, k3 + l, 0x10 | 8);
                    l -= lineHeight;
                    backGraphics.drawString(texts[92], k3 + marginX, k3 + l, 0x10 | 4);
                    l9 = (56 * thirdRating) >> 12;
                    s3 = l9 > 49 ? "S" : l9 > 38 ? "A" : l9 > 27 ? "B" : "C";
                    backGraphics.drawString(s3, k3 + 176 - marginX, k3 + l, 0x10 | 8);
                    l -= lineHeight;
                    backGraphics.drawString(texts[98], k3 + marginX, k3 + l, 0x10 | 4);
                    l9 = (56 * fourthRating) >> 12;
                    s3 = l9 > 49 ? "S" : l9 > 38 ? "A" : l9 > 27 ? "B" : "C";
                    backGraphics.drawString(s3, k3 + 176 - marginX, k3 + l, 0x10 | 8);
                    l -= lineHeight;
                    // The last line shows the last rating letter unless a flag bit is set. Bit 1
                    // wins over bit 0 when both are set.
                    if ((mission.flags & 1) != 0) {
                        s3 = texts[34];
                    }
                    if ((mission.flags & 2) != 0) {
                        s3 = texts[35];
                    }
                    backGraphics.drawString(s3, k3 + marginX, k3 + l, 0x10 | 4);
                    backGraphics.setColor(255, 255, 255);
                }

            }
            // Language entries 4..7 use the alternate title image, images[17].
            if (screen == 3) {
                if (languageOrder[languageIndex] == 4 || languageOrder[languageIndex] == 5 || languageOrder[languageIndex] == 6 || languageOrder[languageIndex] == 7) {
                    backGraphics.drawImage(images[17], 88, 0, 0x10 | 1);
                } else {
                    backGraphics.drawImage(images[16], 88, 0, 0x10 | 1);
                }
                String s4 = texts[80];
                backGraphics.setFont(menuFont);
                backGraphics.setColor(0, 0, 0);
                for (int j5 = 1; j5 >= 0; j5--) {
                    backGraphics.drawString(s4, j5 + 88, j5 + 110 + rowSpacing, 0x10 | 1);
                    backGraphics.setColor(255, 255, 255);
                }

                backGraphics.setFont(smallFont);
                backGraphics.setColor(0, 0, 0);
                for (int i6 = 1; i6 >= 0; i6--) {
                    backGraphics.drawString("(C)2004", i6 + marginX, i6 + 220 - marginY - lineHeight, 0x20 | 4);
                    backGraphics.drawString("Example Studio", i6 + 88, i6 + 220 - marginY, 0x20 | 1);
                    backGraphics.setColor(255, 255, 255);
                }

            }
            // Screens 5..7 show the five-entry main menu, so menuItems needs at least five
            // entries. The selected row is wrapped in "< >" and drawn red.
            if (screen >= 5 && screen <= 7) {
                if (languageOrder[languageIndex] == 4 || languageOrder[languageIndex] == 5 || languageOrder[languageIndex] == 6 || languageOrder[languageIndex] == 7) {
                    backGraphics.drawImage(images[17], 88, 0, 0x10 | 1);
                } else {
                    backGraphics.drawImage(images[16], 88, 0, 0x10 | 1);
                }
                for (int k4 = 1; k4 >= 0; k4--) {
                    for (int i5 = 0; i5 < 5; i5++) {
                        if (k4 == 1)
                            backGraphics.setColor(0, 0, 0);
                        else
                            backGraphics.setColor(255, 255, 255);
                        if (selectedIndex == i5) {
                            if (k4 == 0) {
                                backGraphics.setColor(255, 0, 0);
                            }
                            backGraphics.setFont(menuFont);
                            backGraphics.drawString(" < " + menuItems[i5] + " > ", k4 + 88, k4 + menuY + i5 * rowSpacing, 0x10 | 1);
                        } else {
                            backGraphics.setFont(menuFont);
                            backGraphics.drawString(menuItems[i5], k4 + 88, k4 + menuY + i5 * rowSpacing, 0x10 | 1);
                        }
                    }

                    backGraphics.setFont(boldFont);
                    if (k4 == 1)
                        backGraphics.setColor(0, 0, 0);
                    else
                        backGraphics.setColor(255, 255, 255);
                    String s5 = texts[50];
                    int l7 = s5.indexOf("\\");
                    if (l7 != -1) {
                        String s7 = s5.substring(0, l7);
                        String s9 = s5.substring(l7 + 1, s5.length());
                        backGraphics.drawString(s7, marginX, k4 + 220 - marginY - lineHeight, 0x20 | 4);
                        backGraphics.drawString(s9, marginX, k4 + 220 - marginY, 0x20 | 4);
                    } else {
                        backGraphics.drawString(s5, marginX, k4 + 220 - marginY, 0x20 | 4);
                    }
                }

            } else if (screen == 17) {
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                // Draws every other line at 45 degrees. 396 = 220 + 176, so lines starting as high
                // as -176 still cover the whole clipped panel.
                for (int l4 = 0; l4 < 396; l4++) {
                    if (0 == l4 % 2) {
                        backGraphics.drawLine(0, l4 - 176, 176, l4);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(titleFont);
                backGraphics.setColor(0, 0, 0);
                for (int j6 = 1; j6 >= 0; j6--) {
                    backGraphics.drawString(menuItems[0], j6 + 88, j6 + marginY, 0x10 | 1);
                    backGraphics.setColor(255, 255, 255);
                }

                int k7 = contentTop + lineHeight;
                backGraphics.setColor(0, 0, 0);
                for (int i8 = 1; i8 >= 0; i8--) {
                    int j9 = k7;
                    backGraphics.setFont(menuFont);
                    backGraphics.drawString(texts[64], 88, i8 + j9, 0x10 | 1);
                    j9 += rowSpacing;
                    String s11 = texts[76] + ": " + mission.name;
                    backGraphics.drawString(s11, 88, i8 + j9, 0x10 | 1);
                    j9 += rowSpacing;
                    backGraphics.fillRect(i8 + (176 - (titleFont.stringWidth(s11) + 10) >> 1), j9 + 4, titleFont.stringWidth(s11) + 10, 2);
                    j9 += rowSpacing;
                    String as[] = {
                        texts[8], texts[72], texts[27]
                    };
                    backGraphics.setColor(0, 0, 0);
                    for (int l12 = 0; l12 < 3; l12++) {
                        if (i8 == 0) {
                            if (selectedIndex == l12) {
                                backGraphics.setColor(255, 0, 0);
                            } else {
                                backGraphics.setColor(255, 255, 255);
                            }
                        }
                        // The selected choice is wrapped in "< >". On the shadow pass every choice
                        // is black.
                        backGraphics.drawString(selectedIndex != l12 ? as[l12] : "< " + as[l12] + " >", 88, i8 + j9, 0x10 | 1);
                        j9 += rowSpacing;
                    }

                    backGraphics.setColor(255, 255, 255);
                }

            } else if (screen == 9) {
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                for (int j7 = 0; j7 < 396; j7++) {
                    if (0 == j7 % 2) {
                        backGraphics.drawLine(0, j7 - 176, 176, j7);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(titleFont);
                backGraphics.setColor(255, 255, 255);
                backGraphics.setColor(0, 0, 0);
                for (int l7 = 1; l7 >= 0; l7--) {
                    backGraphics.drawString(menuItems[1], l7 + 88, l7 + marginY, 0x10 | 1);
                    backGraphics.setColor(255, 255, 255);
                }

                // table of best scores: frame thickness, inset and gap between rows
                int j8 = contentTop + lineHeight;
                int i10 = 2;
                int i11 = 1;
                int j12 = 3;
                backGraphics.setColor(0, 0, 0);
                String as1[] = {
                    texts[8], texts[72], texts[27]
                };
                // Each best-score row is rowSpacing plus a 3-pixel gap high and is boxed by
                // 2-pixel rules. bestScores[selectedIndex] needs selectedIndex to be 0 or 1.
                for (int k11 = 1; k11 >= 0; k11--) {
                    int left = marginX + i11;
                    int k13 = j8;
                    backGraphics.fillRect(left + k11, k13 + k11, 176 - (marginX + i11) * 2, i10);
                    k13 += i10 + j12;
                    for (int i14 = 0; i14 < 3; i14++) {
                        int l14 = left + (i10 + i11);
                        String s14 = as1[i14];
                        backGraphics.setFont(menuFont);
                        backGraphics.drawString(s14, l14 + k11, k13 + k11, 0x10 | 4);
                        s14 = bestScores[selectedIndex][i14] + texts[82];
                        backGraphics.setFont(menuFont);
                        backGraphics.drawString(s14, 176 - l14 + k11, k13 + k11, 0x10 | 8);
                        left = marginX + i11;
                        k13 += rowSpacing + j12;
                        backGraphics.fillRect(left + k11, k13 + k11, 176 - (marginX + i11) * 2, i10);
                        k13 += i10 + j12;
                    }

                    int bottom = k13 - j12;
                    backGraphics.fillRect(marginX + i11 + k11, j8 + k11, i10, bottom - j8);
                    int k9 = 176 - (marginX + i11 + i10);
                    backGraphics.fillRect(k9 + k11, j8 + k11, i10, bottom - j8);
                    // The column divider sits left of the space needed for "100" plus the unit
                    // text, so the widest score that fits has three digits.
                    int divider = k9 - (i11 + i10 + menuFont.stringWidth("100" + texts[82]) + i11 + i10);
                    backGraphics.fillRect(divider + k11, j8 + k11, i10, bottom - j8);
                    backGraphics.setColor(255, 255, 255);
                }

            } else if (screen == 13) {
                // The help page is drawn only while bannerDrawn is set.
                if (bannerDrawn) {
                    backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                    backGraphics.setColor(0, 64, 128);
                    for (int k10 = 0; k10 < 396; k10++) {
                        if (0 == k10 % 2) {
                            backGraphics.drawLine(0, k10 - 176, 176, k10);
                        }
                    }

                    backGraphics.setClip(0, 0, 176, 220);
                    backGraphics.setFont(titleFont);
                    backGraphics.setColor(0, 0, 0);
                    for (int l10 = 1; l10 >= 0; l10--) {
                        backGraphics.drawString(menuItems[3], l10 + 88, l10 + marginY, 0x10 | 1);
                        backGraphics.setColor(255, 255, 255);
                    }

                    workTrans.setIdentity();
                    int i12 = contentTop;
                    backGraphics.setFont(boldFont);
                    // "@0".."@4" and "@" are picture and spacing markers, other lines are text
                    for (int j14 = 0; j14 < helpPages[helpPage].length; j14++) {
                        if (helpPages[helpPage][j14].equals("@0")) {
                            backGraphics.drawImage(images[4], marginX + 6, i12, 0x10 | 4);
                            i12 += images[4].getHeight();
                        } else if (helpPages[helpPage][j14].equals("@1")) {
                            backGraphics.setClip(marginX + 6, i12, images[2].getWidth(), images[2].getHeight());
                            backGraphics.drawImage(images[2], marginX + 6, i12, 0x10 | 4);
                            backGraphics.drawImage(images[3], marginX + 6, i12 + 6, 0x10 | 4);
                            backGraphics.setClip(0, 0, 176, 220);
                            i12 += images[2].getHeight();
                        } else if (helpPages[helpPage][j14].equals("@2")) {
                            backGraphics.drawImage(images[5], marginX + 6, i12, 0x10 | 4);
                            backGraphics.drawImage(images[7], marginX + 14, i12 + 20, 0x10 | 4);
                            backGraphics.drawImage(images[8], marginX + 27, i12 + 20, 0x10 | 4);
                            backGraphics.drawImage(images[6], marginX + 40, i12 + 20, 0x10 | 4);
                            i12 += images[5].getHeight();
                        } else if (helpPages[helpPage][j14].equals("@3")) {
                            backGraphics.drawImage(images[0], marginX + 6, i12 + 8, 0x10 | 4);
                            backGraphics.drawImage(images[6], marginX + 8, i12 + 50, 0x10 | 4);
                            backGraphics.drawImage(images[7], marginX + 18, i12 + 50, 0x10 | 4);
                            backGraphics.drawImage(images[8], marginX + 28, i12 + 50, 0x10 | 4);
                            backGraphics.drawImage(images[6], marginX + 38, i12 + 50, 0x10 | 4);
                            backGraphics.drawImage(images[6], marginX + 48, i12 + 50, 0x10 | 4);
                            i12 += images[0].getHeight() + lineHeight;
                        } else if (helpPages[helpPage][j14].equals("@4")) {
                            // The "@4" marker draws a small red triangle without moving the line
                            // cursor. Language entries 5 and 6 move it 64 pixels to the right.
                            int xs[] = {
                                32, 26, 38
                            };
                            int ys[] = {
                                i12 + 6, i12 + 12, i12 + 12
                            };
                            if (languageOrder[languageIndex] == 5 || languageOrder[languageIndex] == 6) {
                                xs[0] = 96;
                                xs[1] = 90;
                                xs[2] = 102;
                            }
                            backGraphics.setColor(255, 0, 0);
                            backGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
                            backGraphics.setColor(255, 255, 255);
                        } else if (helpPages[helpPage][j14].equals("@")) {
                            i12 += 12;
                        } else {
                            // Text lines wrap at backslashes. A leading indent of three spaces or
                            // one space is carried onto each continuation line.
                            String s13 = helpPages[helpPage][j14];
                            int i15 = 0;
                            while (i15 != -1) {
                                i15 = s13.indexOf("\\");
                                String s15;
                                if (i15 != -1) {
                                    s15 = s13.substring(0, i15);
                                    if (s13.substring(0, 3).equals("   ")) {
                                        s13 = "   " + s13.substring(i15 + 1, s13.length());
                                    } else if (s13.substring(0, 1).equals(" ")) {
                                        s13 = " " + s13.substring(i15 + 1, s13.length());
                                    } else {
                                        s13 = s13.substring(i15 + 1, s13.length());
                                    }
                                } else {
                                    s15 = s13;
                                }
                                backGraphics.setColor(0, 0, 0);
                                for (int l8 = 1; l8 >= 0; l8--) {
                                    backGraphics.drawString(s15, l8 + marginX, l8 + i12, 0x10 | 4);
                                    backGraphics.setColor(255, 255, 255);
                                }

                                i12 += lineHeight;
                            }
                        }
                    }

                    backGraphics.setColor(0, 0, 0);
                    for (int k15 = 1; k15 >= 0; k15--) {
                        // helpTab runs 0..2, shown as 1/3 to 3/3.
                        backGraphics.drawString("" + (helpTab + 1) + "/3", 176, 0, 0x10 | 8);
                        backGraphics.setColor(255, 255, 255);
                    }

                    backGraphics.setColor(255, 0, 0);
                    // Side arrows show the help tabs that are still reachable. The up and down
                    // arrows compare helpPage with the first and last page of the current tab.
                    if (helpTab != 0) {
                        int l15 = 0;
                        int i16 = (220 - (contentTop + marginY) >> 1) + contentTop;
                        backGraphics.fillTriangle(l15, i16, l15 + 6, i16 - 6, l15 + 6, i16 + 6);
                    }
                    if (helpTab != 2) {
                        int j15 = 176;
                        int j16 = (220 - (contentTop + marginY) >> 1) + contentTop;
                        backGraphics.fillTriangle(j15, j16, j15 - 6, j16 - 6, j15 - 6, j16 + 6);
                    }
                    if (helpPage != firstHelpPage) {
                        int k16 = 88;
                        int k17 = contentTop - 4;
                        backGraphics.fillTriangle(k16, k17, k16 - 6, k17 + 8, k16 + 6, k17 + 8);
                    }
                    if (helpPage != lastHelpPage) {
                        int l16 = 88;
                        int l17 = 220;
                        backGraphics.fillTriangle(l16, l17, l16 - 6, l17 - 8, l16 + 6, l17 - 8);
                    }
                    backGraphics.setColor(255, 255, 255);
                    bannerDrawn = true;
                }
            } else if (screen == 11) {
                backGraphics.setClip(marginX, contentTop, 176 - marginX * 2, 220 - (contentTop + marginY));
                backGraphics.setColor(0, 64, 128);
                for (int j8 = 0; j8 < 396; j8++) {
                    if (0 == j8 % 2) {
                        backGraphics.drawLine(0, j8 - 176, 176, j8);
                    }
                }

                backGraphics.setClip(0, 0, 176, 220);
                backGraphics.setFont(titleFont);
                backGraphics.setColor(0, 0, 0);
                for (int k8 = 1; k8 >= 0; k8--) {
                    backGraphics.drawString(menuItems[2], k8 + 88, k8 + marginY, 0x10 | 1);
                    backGraphics.setColor(255, 255, 255);
                }

                int k9 = contentTop + 8;
                backGraphics.setColor(0, 0, 0);
                for (int k11 = 1; k11 >= 0; k11--) {
                    // Each option takes two rows: a label, then its value in "< >". Bit i of
                    // optionFlags selects the value for rows 0..2.
                    for (int i14 = 0; i14 < 4; i14++) {
                        String s16;
                        String s18;
                        if (i14 == 0) {
                            s16 = texts[91];
                            s18 = (optionFlags & 1 << i14) == 0 ? texts[75] : texts[73];
                        } else if (i14 == 1) {
                            s16 = texts[23];
                            s18 = (optionFlags & 1 << i14) == 0 ? texts[71] : texts[97];
                        } else if (i14 == 2) {
                            s16 = texts[99];
                            s18 = (optionFlags & 1 << i14) == 0 ? texts[75] : texts[73];
                        } else {
                            s16 = texts[52];
                            // The language row shows pendingLanguage through languageOrder, not
                            // the active language.
                            s18 = languageNames[languageOrder[pendingLanguage]];
                        }
                        backGraphics.setColor(255, 255, 255);
                        if (k11 == 1)
                            backGraphics.setColor(0, 0, 0);
                        backGraphics.setFont(menuFont);
                        backGraphics.drawString(s16, 88, k9 + k11 + rowSpacing * (2 * i14), 0x10 | 1);
                        backGraphics.setColor(255, 255, 255);
                        s18 = "< " + s18 + " >";
                        if (selectedIndex == i14 && k11 == 0) {
                            backGraphics.setColor(255, 0, 0);
                        }
                        if (k11 == 1)
                            backGraphics.setColor(0, 0, 0);
                        backGraphics.setFont(boldFont);
                        backGraphics.drawString(s18, 88, k9 + k11 + rowSpacing * (2 * i14 + 1), 0x10 | 1);
                    }
                    backGraphics.setColor(255, 255, 255);
                }

            }
        } else if (screen == 19) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.drawImage(images[19], (176 - images[19].getWidth()) / 2, (220 - images[19].getHeight()) / 2, 0x10 | 4);
            backGraphics.setColor(0, 0, 0);
            for (int j1 = 1; j1 >= 0; j1--) {
                backGraphics.setFont(titleFont);
                String s4 = texts[59];
                int l2 = 0;
                int j10 = 48;
                while (l2 != -1) {
                    l2 = s4.indexOf("\\");
                    String s9;
                    if (l2 != -1) {
                        s9 = s4.substring(0, l2);
                        s4 = s4.substring(l2 + 1, s4.length());
                    } else {
                        s9 = s4;
                    }
                    backGraphics.drawString(s9, 88, j10, 0x40 | 1);
                    j10 += rowSpacing;
                }

                backGraphics.setFont(smallFont);
                // selectedIndex 0 picks the first prompt and any other value the second. Each
                // prompt may span several backslash-separated lines.
                if (selectedIndex == 0) {
                    s4 = texts[95];
                } else {
                    s4 = texts[33];
                }
                l2 = 0;
                j10 = 142;
                while (l2 != -1) {
                    l2 = s4.indexOf("\\");
                    String s10;
                    if (l2 != -1) {
                        s10 = s4.substring(0, l2);
                        s4 = s4.substring(l2 + 1, s4.length());
                    } else {
                        s10 = s4;
                    }
                    backGraphics.drawString(s10, 88, j10, 0x40 | 1);
                    j10 += lineHeight;
                }

                backGraphics.setColor(255, 255, 255);
            }

        } else if (screen == 29) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(titleFont);
            backGraphics.setColor(255, 255, 255);
            backGraphics.drawString("Language", 88, marginY, 0x10 | 1);

            int l17 = contentTop;
            backGraphics.setFont(titleFont);
            backGraphics.setColor(0, 0, 0);
            for (int i18 = 1; i18 >= 0; i18--) {
                // List position j18 maps to a language through languageOrder. The rows start one
                // rowSpacing below contentTop.
                for (int j18 = 0; j18 < languageOrder.length; j18++) {
                    if (j18 == selectedIndex) {
                        if (i18 == 0) {
                            backGraphics.setColor(255, 0, 0);
                        }
                        backGraphics.drawString(" < " + languageNames[languageOrder[j18]] + " > ", i18 + 88, i18 + l17 + rowSpacing * (j18 + 1), 0x10 | 1);
                        if (i18 == 0) {
                            backGraphics.setColor(255, 255, 255);
                        } else {
                            backGraphics.setColor(0, 0, 0);
                        }
                    } else {
                        backGraphics.drawString(languageNames[languageOrder[j18]], i18 + 88, l17 + i18 + rowSpacing * (j18 + 1), 0x10 | 1);
                    }
                }

                backGraphics.setColor(255, 255, 255);
            }

        } else if (screen == 0) {
            if (!hideLoading) {
                backGraphics.setFont(boldFont);
                backGraphics.setColor(255, 255, 255);
                String s = texts[56];
                int j16 = s.indexOf("\\");
                if (j16 != -1) {
                    String s15 = s.substring(0, j16);
                    String s16 = s.substring(j16 + 1, s.length());
                    backGraphics.drawString(s15, 10, 110 - rowSpacing - 20, 0x10 | 4);
                    backGraphics.drawString(s16, 166, 110 + rowSpacing - 20, 0x40 | 8);
                } else {
                    backGraphics.drawString(s, 88, 110 + rowSpacing - 20, 0x40 | 1);
                }
                backGraphics.setColor(255, 255, 255);
                // The frame is 103 pixels wide and the fill starts 2 pixels in, so loadProgress is
                // a width in pixels that fits within about 0..100.
                backGraphics.drawRect(38, 130, 103, 11);
                backGraphics.fillRect(40, 132, loadProgress, 8);
            }
        } else if (screen == 25) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(titleFont);
            backGraphics.setColor(255, 255, 255);
            String s1 = texts[25];
            backGraphics.drawString(s1, 88, 110, 0x10 | 1);
            s1 = " < " + texts[24] + " > ";
            backGraphics.drawString(s1, 88, 110 + rowSpacing * 2, 0x10 | 1);
        } else if (screen != 28 && screen != 27 && screen != 1 && screen != 16 && screen != 22 && screen != 4 && screen != 14) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, 176, 220);
            backGraphics.setFont(titleFont);
            backGraphics.setColor(255, 255, 255);
            String s2 = texts[25];
            backGraphics.drawString(s2, 88, 110, 0x10 | 1);
            s2 = " < " + texts[24] + " > ";
            backGraphics.drawString(s2, 88, 110 + rowSpacing * 2, 0x10 | 1);
            screen = 25;
        }
        // The 176x220 buffer is anchored bottom-centre, so on a larger canvas it sits at the
        // bottom middle.
        graphics.drawImage(backBuffer, getWidth() >> 1, getHeight(), 0x20 | 1);
        // The context is disposed after the frame has been shown.
        if (disposeGraphics && graphics3D != null) {
            try {
                graphics3D.dispose();
            } catch (Exception exception7) {
            }
        }
        // busy is cleared only here, at the normal end of paint.
        busy = false;
    }

}
