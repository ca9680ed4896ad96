import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;

// Main game canvas: drives the frame loop, frame timing, pause handling and exit.
public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] mainMenuItems = {172, 173, 174, 192, 175, 176, 177};
  private static int[] mainMenuItemsExtended;
  private static int[] sideMenuItems;
  private static int[] itemOrder;
  private static int[] upgradeTextIds;
  private static int[][] choiceTree;
  private static int[] thresholds;
  private static int[][] modeInfo;
  private static int[][] trackTable;
  private static int trackCount;
  static final int[][] carTable;
  private static int carCount;
  private static int[][] scoreboardRows;
  private static int[] cheatKeySequence;
  private static boolean confirmPending;
  private static int confirmChoice;
  static Graphics graphics;
  static byte[] keyState;
  private static byte[] liveKeyStates;
  private static byte[] keyBuffer;
  static boolean paintSuspended;
  private static boolean hidden;
  private static long frameTimeNow;
  private static boolean running;
  private static int frameCounter;
  /**
   * Milliseconds taken by the last frame, capped at 819.
   */
  static int frameMillis;
  private static long lastFrameTime;
  static long totalMillis;
  private static long lastKeyTime;
  /**
   * Any negative value ends the run loop and the application.
   */
  private static int screenId;
  private static int previousScene;
  private static int nextScene;
  private static int resumeScene;
  private static byte sceneStep;
  static boolean fullRedrawPending;
  private static boolean wasShown;
  private static boolean justResumed;
  private static boolean enteringState;
  private static boolean sceneChangePending;
  private static int deltaTime;
  private static Graphics bufferGraphics;
  private static Image backgroundImage;
  private static Graphics screenGraphics;
  private static int languageIndex;
  private static int elapsedTime;
  private static Image startupImage;
  private static Sprite progressSprite;
  private static Sprite[] bannerSprites;
  private static byte[] loadingText;
  private static boolean initialized;
  private static int[] selections;
  private static boolean selectionLocked;
  private static boolean confirmSoundEnabled;
  private static boolean[] choiceChanged;
  private static int[] menuStack;
  private static int activeSlot;
  private static int menuNode;
  static byte[] settings;
  static int gameMode;
  private static int[] eventThresholds;
  private static boolean dialogOpen;
  static boolean raceCompleted;
  static int[] displayValues;
  private static String creditsText;
  private static String versionText;
  private static int creditsTextPos;
  private static int creditsStringId;
  private static int creditsScroll;
  private static int creditsLogoFrames;
  private static boolean randomRace;
  private static int randomTrack;
  private static int[] trackOrder;
  private static int[] trackUnlocks;
  private static byte[] trackFlags;
  private static int[][] trackSegments;
  private static byte[][] segmentTypes;
  private static byte[][][] segmentShapes;
  private static byte[] roadBends;
  private static int[] roadHeights;
  private static int[] roadWidths;
  private static byte[][] sceneryLayout;
  private static byte[] sceneryFlags;
  private static int[][] sceneryPositions;
  private static int[][] sceneryOffsets;
  private static byte[] laneMarkings;
  private static short[][] spriteFrames;
  private static byte[] spriteFlags;
  private static int[] spriteOffsets;
  private static byte currentLayer;
  private static int flagBits;
  private static int flagMask;
  private static byte[][][] animationData;
  private static int[][][] animationTimings;
  private static int[] animationStates;
  private static boolean animationLooping;
  private static boolean animationPaused;
  private static int animationSpeed;
  private static int animationFrame;
  private static int animationTimer;
  private static int[] paletteColors;
  private static byte[][] paletteData;
  private static int[][] colorRamps;
  private static int fadeColor;
  private static int fadeStep;
  private static int fadeTarget;
  private static boolean fadeActive;
  private static int vibrationTime;
  private static boolean vibrationEnabled;
  private static long vibrationStart;
  static int viewLeft;
  static int viewTop;
  static int viewWidth;
  static int viewHeight;
  private static int scrollX;
  private static int scrollY;
  private static int scrollSpeed;
  private static long scrollStartTime;
  static int horizonY;
  private static int cameraOffsetX;
  private static int cameraOffsetY;
  private static int cameraHeight;
  private static int cameraAngle;
  private static int cameraZoom;
  private static int cameraShake;
  private static int cameraTarget;
  private static int cameraLag;
  static boolean cameraLocked;
  static Sprite[] hudSprites;
  private static int[] hudValues;
  private static byte[][] hudLayout;
  private static int[][] hudPositions;
  private static int hudCount;
  private static int hudMode;
  private static Image flashImage;
  private static Graphics bannerGraphics;
  private static int animPhase;
  private static int eventQueueIndex;
  private static int[] pointsPopupLevel;
  private static int[] pointsPopupTimer;
  private static boolean[] pointsPopupDoubled;
  private static int pendingBonus;
  private static int bonusTimer;
  private static int comboEventCount;
  static int exitTimer;
  private static Sprite[] effectSprites;
  static Sprite raceHudSprite;
  private static int effectX;
  private static int effectY;
  private static boolean effectVisible;
  private static short[] glyphIndex;
  private static short[][] glyphMetrics;
  private static byte[] helpText;
  private static byte[] hintData;
  private static Sprite backdrop;
  private static int menuScrollX;
  private static int menuScrollY;
  static int menuSelection;
  private static int menuTop;
  static int menuItemCount;
  private static int menuItemHeight;
  private static int menuAnimTime;
  private static int menuLeft;
  static int menuWidth;
  private static int menuSlide;
  static int menuHeight;
  private static int menuFadeTime;
  static int centerX;
  static int centerY;
  static int anchorX;
  static int anchorY;
  private static int[] layerOffsets;
  private static int[] layerSpeeds;
  private static Image[] layerImages;
  private static Image skyImage;
  private static Image groundImage;
  private static int skyOffset;
  private static int groundOffset;
  private static int horizonOffset;
  private static int parallaxX;
  private static int parallaxY;
  private static int roadLeft;
  private static int roadRight;
  private static int roadTop;
  private static int roadBottom;
  private static int roadCenter;
  private static int roadCurve;
  private static int roadSlope;
  private static int roadPosition;
  private static int roadLength;
  private static int roadSegment;
  private static Image[][] carFrames;
  private static int carFrame;
  private static int carFrameTime;
  static int roadHalfWidth;
  static int comboCount;
  private static int comboTimer;
  private static int comboBonus;
  private static int comboMax;
  static int tintColor;
  static byte laneCount;
  private static short[] energyLevels;
  static int raceLap;
  static int raceLapCount;
  static int activeBitCount;
  static int laneMask;
  static int segmentCount;
  static int[] lapTimes;
  static int[] bestLapTimes;
  static byte[] raceResults;
  private static int resultIndex;
  static int maxLevel;
  static boolean melodyOn;
  static int lastIndex;
  static int rankValue;
  private static int groupCount;
  private static byte[] groupFlags;
  private static short[][][] groupShapes;
  static short[][] groupBounds;
  private static int iconCount;
  private static int[] indexList;
  private static int[][] sideTypeColors;
  private static byte[] sideTypeFlags;
  static short[][] vertexData;
  static short[][] edgeData;
  static int[] pointX;
  static int[] pointY;
  private static int pointCount;
  static byte[] pointFlags;
  static short[] lineStarts;
  static short[] lineEnds;
  static byte[] lineColors;
  private static int[] sliceSegments;
  static int[] columnTops;
  static int[] sliceDepths;
  static int[] columnBottoms;
  static int[] sliceDirX;
  static int[] columnShades;
  static int[] columnDepths;
  private static int[] depthBuffer;
  private static int[] scaleTable;
  private static int[] perspectiveTable;
  private static int[] curveTable;
  private static short[] objectIds;
  private static GameObject[][] objectGrid;
  private static short[] propIds;
  private static GameObject[][] propGrid;
  private static int objectCount;
  static int[] sliceScreenX;
  private static int[] sliceScreenY;
  static int[] sliceScreenWidth;
  private static int soundTimer;
  private static int soundChannel;
  private static int soundId;
  private static int musicId;
  private static int musicVolume;
  private static int[] soundQueue;
  private static short[] noteStarts;
  private static short[] noteLengths;
  private static int trafficCount;
  private static int trafficSpawnTime;
  private static int trafficDensity;
  private static int trafficSpeed;
  private static int trafficLane;
  private static int trafficGap;
  private static int trafficMinSpeed;
  private static int trafficMaxSpeed;
  private static int trafficTimer;
  private static int trafficSeed;
  private static int[] trafficLanes;
  private static int[] trafficPositions;
  private static int[] trafficSpeeds;
  private static int trafficIndex;
  static GameObject player;
  static GameObject chaserCar;
  static boolean alive;
  static int cameraDistance;
  static GameObject pursuer;
  static int winCount;
  static GameObject nitroBonus;
  static GameObject rival;
  static GameObject escortCar;
  static GameObject[] trafficCars;
  static int difficulty;
  static int currentScore;
  private static int scoreMultiplier;
  private static int scoreBonus;
  private static String message;
  private static int messageTimer;
  static long penaltySeconds;
  private static int countdownValue;
  private static int countdownTimer;
  private static int finishTimer;
  private static int finishPosition;
  static boolean gameOver;
    private static long resultTimer;
  private static int resultStep;
  static int highestLevel;
  private static boolean recordBroken;
  private static int[][] speedLines;
  private static int recentScoreCount;
  private static int highlightIndex;
  private static boolean highlightActive;
  static int animFrame;
  static boolean hardMode;
  private static boolean nameEntryActive;
  private static int[] nameChars;
  private static byte[] numberBytes;
  private static int numberStart;
  private static int textEnd;
  private static boolean nameConfirmed;
  static final int[] bonusLevels;
  private static int rewardIndex;
  private static int rewardTimer;
  private static int rewardTotal;
  private static int[] glyphCodes;
  private static boolean[] fontLoaded;
  private static Image titleImage;
  private static Image logoImage;
  private static Image menuBackgroundImage;
  private static Image frameImage;
  private static Image arrowImage;
  private static Image cursorImage;
  private static Image buttonImage;
  private static Image iconsImage;
  private static Image flagsImage;
  private static Image digitsImage;
  private static Image hudImage;
  private static Image speedometerImage;
  private static Image needleImage;
  private static Image mapImage;
  private static Image nitroImage;
  private static Image trophyImage;
  private static Image lockImage;
  private static Image starImage;
  private static Image panelImage;
  private static Image splashImage;
  private static int splashX;
  private static int splashY;
  private static int splashTimer;
  private static int splashStep;
  private static int splashAlpha;
  private static int splashCount;
  private static int loadStep;
  private static int loadTotal;
  private static long loadStartTime;
  private static long loadEndTime;
  private static boolean soundEnabled;
  private static boolean musicEnabled;
  private static int[] streakPoints;
  private static int[][] streakGroups;
  private static int gridColumns;
  private static int gridRows;
  private static int gridIndex;
  private static int[] textWidths;
  private static int textCount;
  private static boolean textDirty;
  private static int textLine;
  private static String[][] letterGrid;
  private static int keyboardRow;
  private static int keyboardColumn;
  private static String enteredName;
  private static int[] levelXp;
  private static int[] rankTierLimits;
  private static int[][] eventXp;
  private static int[][] eventMoney;
  private static int[][] stakeRewards;
  private static int[][] knockoutRewards;
  private static int[][] eventUnlockProgress;
  private static int[] stakePrizeCars;
  private static byte[][] unlockFlags;
  private static byte[] carStates;
  private static byte[] achievements;
  private static byte[][] upgradeStates;
  private static int[][] eventStats;
  private static int moneySpent;
  private static int money;
  private static int totalRaces;
  private static int totalWins;
  private static int totalMoney;
  private static int totalDistance;
  private static boolean statsLoaded;
  private static int statsPage;
  private static int[][] statsTable;
  private static boolean statsVisible;
  private static int statsScroll;
  private static boolean popupActive;
  private static int popupTimer;
  private static int popupY;
  private static int popupX;
  private static int popupWidth;
  private static int popupTextId;
  private static int popupIconId;
  private static boolean tutorialShown;
  private static boolean tutorialActive;
  private static boolean tutorialDone;
  private static boolean hintShown;
  private static boolean hintActive;
  private static int hintTimer;
  private static int hintX;
  private static int hintY;
  private static int blinkRate;
  private static int highlightColor;
  private static int accentColor;
  private static boolean blinkOn;
  private static boolean blinkLocked;
  private static int panelWidth;
  private static int panelHeight;
  private static int panelInnerHeight;
  private static boolean achievementShown;
  private static boolean achievementActive;
  private static boolean demoMode;
  private static boolean demoFinished;
  private static boolean cheatMode;
  private static boolean cheatUsed;
  private static boolean shopRedrawPending;
  private static boolean replayMode;
  private static boolean replayDone;
  private static int replayFrame;

  static {
    int[] allMenuItems = {172, 173, 178, 179, 174, 192, 175, 176, 177};
    mainMenuItemsExtended = new int[]{172, 173, 178, 174, 192, 175, 176, 177};
    optionIds = new int[]{15, 26, 338, 31};
    menuItems = new int[]{4, 8, 12, 7, 5, 9, 10};
    textPageIds = new int[]{287, 289, 291, 294, 295, 296, 298, 299, 302, 303, 301, 300};
    choiceTree = new int[][]{{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1}, {25, 2, 1, 4},
        {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10}, {20, 2, 10},
        {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
        {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
        {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13},
        {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    // Strictly ascending, 31 entries: steps of 20000 up to 300000 at index 16, then steps of 50000
    // up to 1000000 at index 30.
    thresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
        240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
        800000, 850000, 900000, 950000, 1000000};
    int[] costTiers = {8000, 4000, 2000};
    int[] rewardTiers = {5000, 10000, 25000};
    modeInfo = new int[][]{{234, 5, 298}, {235, 3, 299}, {238, 0, 300}, {236, 2, 301}, {237, 17, 302}, {239, 6, 303}};
    // numCharacters is taken from the array length in the same statement, so it stays 6 as long as
    // rows are added only here.
    trackCount = (trackTable = new int[][]{{0, 221, 28, 215, 1}, {3, 224, 28, 215, 1}, {1, 222, 28, 216, 4}, {2, 223, 28, 217, 0},
        {4, 225, 28, 218, 3}, {5, 226, 28, 219, 2}}).length;
    // carCount must be set before partsOwned is sized from it further down. Static initializers
    // run in textual order, so that allocation must stay below this line.
    carCount = (carTable = new int[][]{{0, 0, 37, 204, 13, 36, 2, 0}, {1, 0, 38, 207, 8, 37, 2, 0},
        {2, 0, 39, 212, 3, 33, 1, 65000}, {3, 0, 40, 209, 10, 39, 1, 105000}, {4, 0, 41, 208, 4, -1, 0, 10000},
        {5, 0, 42, 211, 12, 32, 0, 350000}, {6, 0, 43, 206, 9, 38, 0, 135000},
        {7, 0, 44, 210, 2, 35, 0, 240000}, {8, 0, 45, 213, 6, 34, 0, 600000}, {9, 0, 46, 205, 4, -1, 0, 25000}}).length;
    scoreboardRows = new int[][]{{324, -1, 0}, {325, 2, 1}, {326, 4, 3}, {327, 6, 5}, {328, 8, 7}, {329, 10, 9}, {330, 12, 11},
        {331, 15, 14}, {332, -1, 13}};
    cheatKeySequence = new int[]{3, 2, 7, 9};
    graphics = null;
    paintSuspended = false;
    hidden = false;
    running = false;
    frameCounter = 0;
    frameMillis = 0;
    lastFrameTime = 0L;
    totalMillis = 0L;
    System.currentTimeMillis();
    lastKeyTime = 0L;
    screenGraphics = null;
    eventThresholds = new int[3];
    animationSpeed = 1;
    speedLines = new int[5][2];
    recentScoreCount = 0;
    nameEntryActive = false;
    // Holds at most 30 bytes; numberStart and textEnd must stay within that.
    numberBytes = new byte[30];
    numberStart = 0;
    textEnd = 0;
    nameConfirmed = false;
    bonusLevels = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    // Some codes exceed 255, so matching against this table must compare ints, not bytes.
    glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
        39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
        77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
        203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
        531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
        551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    fontLoaded = null;
    titleImage = null;
    logoImage = null;
    menuBackgroundImage = null;
    frameImage = null;
    arrowImage = null;
    cursorImage = null;
    buttonImage = null;
    iconsImage = null;
    flagsImage = null;
    digitsImage = null;
    hudImage = null;
    speedometerImage = null;
    needleImage = null;
    mapImage = null;
    nitroImage = null;
    trophyImage = null;
    lockImage = null;
    starImage = null;
    panelImage = null;
    splashImage = null;
    loadStep = 0;
    loadTotal = 0;
    loadStartTime = 0L;
    loadEndTime = 0L;
    soundEnabled = true;
    musicEnabled = true;
    // 27 values, which is 9 × 3. The indexes in streakGroups range from 0 to 8.
    streakPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
        14, -20, 15};
    streakGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    gridColumns = 15;
    gridRows = 14;
    // Sized from GameData, so GameData is initialized while this class initializes.
    textWidths = new int[GameData.entries.length];
    textCount = 0;
    textDirty = false;
    // Four rows of eight. The last row has null cells, so any code walking the grid must skip
    // nulls.
    letterGrid = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H"}, {"I", "J", "K", "L", "M", "N", "O", "P"},
        {"Q", "R", "S", "T", "U", "V", "W", "X"}, {"Y", "Z", "DEL", null, " ", null, null, null}};
    // Ascending, 30 entries. Each value appears exactly once across the six rows of five in
    // eventLevels.
    levelXp = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
        700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
    // The last entry, 30, equals the number of entries in levelThresholds.
    rankTierLimits = new int[]{5, 10, 16, 22, 30};
    // Six rows of three values each, descending within a row. eventMoney has the same shape.
    eventXp = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
    eventMoney = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
        {50000, 30000, 20000}, {200000, 150000, 90000}};
    stakeRewards = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
    // The fourth row is all zero, unlike the others.
    knockoutRewards = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
    // Six rows of five, matching the 6 × 5 shape of eventResults.
    eventUnlockProgress = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
        {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
    stakePrizeCars = new int[]{3, 6, 4, 7, 5, 8};
    // Must keep the same row and column counts as eventLevels.
    unlockFlags = new byte[6][5];
    carStates = new byte[carCount];
    achievements = new byte[GameData.itemCount];
    upgradeStates = new byte[9][4];
    popupActive = false;
    popupTimer = 0;
    popupY = -256;
    popupX = 0;
    popupWidth = 0;
    popupTextId = -1;
    popupIconId = -1;
    tutorialShown = false;
    tutorialActive = false;
    tutorialDone = false;
    hintShown = false;
    hintActive = false;
    hintTimer = 0;
    blinkRate = 5;
    // Both colours are packed 24-bit RGB ints.
    highlightColor = 16378801;
    accentColor = 16764416;
    blinkOn = false;
    blinkLocked = false;
    panelWidth = 92;
    panelHeight = 61;
    panelInnerHeight = 61;
    achievementShown = false;
    achievementActive = false;
    demoMode = false;
    demoFinished = false;
    cheatMode = false;
    cheatUsed = false;
    shopRedrawPending = false;
    replayMode = false;
    replayDone = false;
  }

  GameScreen() {
    // With false, key events are still delivered to the canvas's key callbacks rather than
    // suppressed.
    super(false);
    System.currentTimeMillis();
    // Both key arrays hold 20 entries; key codes used as indexes must stay below 20.
    keyState = new byte[20];
    liveKeyStates = new byte[20];
    setScene(1);
    previousScene = -1;
    nextScene = -1;
    resumeScene = -1;
    sceneStep = 0;
    fullRedrawPending = true;
    this.setFullScreenMode(true);
  }

  public final void hideNotify() {
    hidden = true;
    // run() stops calling repaint while this is set; only showNotify clears it again.
    paintSuspended = true;
    confirmChoice = 2;
    // Clearing keys here keeps a key that was held when the canvas was hidden from staying pressed
    // afterwards.
    clearKeys();
    try {
      if (!Resources.isPlaying(0)) {
        return;
      }
      // Channel 0 is stopped outright when its state is 7 or more and only paused below that.
      // Exceptions are swallowed so a sound failure cannot stop the hide.
      if (Resources.channels[0] >= 7) {
        Resources.stopSound(0);
        return;
      }
      Resources.pause(0);
    } catch (Exception ignored) {
    }
  }

  public final void showNotify() {
    fullRedrawPending = true;
    wasShown = true;
    clearKeys();
    // Restarting the frame clock here keeps the hidden interval out of the next frameMillis.
    lastFrameTime = System.currentTimeMillis();
    try {
      // Channel 0 resumes only for screenId below 43. From 47 up it is stopped if playing, and
      // from 43 to 46 it is left alone.
      if (screenId < 43) {
        Resources.resume(0);
      } else if (screenId >= 47 && Resources.isPlaying(0)) {
        Resources.stopSound(0);
      }
    } catch (Exception ignored) {
    }
    // Cleared last, so the loop resumes only after keys, timing and sound have been reset.
    paintSuspended = false;
  }

  public final void paint(Graphics graphics) {
    if (screenId != screenId) {
      System.out.println(new StringBuffer().append("***  state ").append(screenId).toString());
    }

    // Below 640 pixels wide no frame logic runs. The hide/show pair clears keys, resets
    // lastFrameTime and leaves paintSuspended false, so the loop keeps repainting this warning.
    if (getWidth() < SCREEN_WIDTH) {
      drawOrientationWarning(graphics);
      hideNotify();
      showNotify();
    } else if (running && !paintSuspended) {
      // wasShown is set only by showNotify and cleared here, so justResumed is true for exactly the
      // first frame after the canvas is shown again.
      justResumed = wasShown;
      wasShown = false;
      frameTimeNow = System.currentTimeMillis();
      // Milliseconds since the previous frame. lastFrameTime is reset in showNotify, so time spent
      // hidden is not counted here.
      frameMillis = (int) (frameTimeNow - lastFrameTime);
      lastFrameTime = frameTimeNow;
      // cap the frame delta after long stalls
      if (frameMillis > 819) {
        frameMillis = 819;
      }

      totalMillis += frameMillis;
      ++frameCounter;

      try {
        GameScreen.graphics = graphics;
        runFrame();
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("").append(e).toString());
        // A negative screenId ends the while loop in run(), which then calls destroyApp, so any
        // uncaught exception from a frame closes the application.
        screenId = -1;
      }

      System.currentTimeMillis();
      // This runs after runFrame, so the frame logic sees key state from before this update.
      updateKeys();
      handleTouchInput();

      try {
        // serviceRepaints() in run() blocks until this paint returns, so this 30 ms sleep is the
        // only pacing of the repaint loop; removing it makes the loop repaint as fast as the
        // device allows.
        Thread.sleep(30L);
      } catch (Exception ignored) {
      }

      // One-frame latch: enteringState carries the previous frame's sceneChangePending, which is then
      // cleared for the next frame.
      enteringState = sceneChangePending;
      sceneChangePending = false;
    }

    System.currentTimeMillis();
  }

  /**
   * The run loop exits on its next check and then destroys the application.
   */
  static void stopGame() {
    screenId = -1;
  }

  public final void run() {
    try {
      this.setCommandListener(null);
      // paint does no frame work until this is true.
      running = true;
      // There is no delay in this loop; the pacing comes from the sleep inside paint, reached
      // through serviceRepaints.
      while (screenId >= 0) {
        if (!paintSuspended) {
          this.repaint();
          this.serviceRepaints();
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("").append(e).toString());
      e.printStackTrace();
      screenId = -1;
    }

    // Reached on every exit from the loop, whether by stopGame, an exception in a frame, or an
    // exception here.
    GloftASP4.midlet.destroyApp(true);
  }
    static Sprite[] sprites;
    private static int quickRaceTier;
    private static int[] upgradeTabNames;
    private static byte[][] spriteBounds;
    private static byte[][] equippedUpgrades;
    private static boolean metricUnits;
    private static int[] upgradeTabIcons;
    private static Sprite[] fonts;
    private static int allyCount;
    private static int[][] upgradeOptionNames;
    private static byte[][] animFrames2;
    private static byte[] statPointRates;
    private static byte[] upgradeOptionCounts;
    private static int progress;
    private static int[] maxUpgradePoints;
    private static int[] scratchPixels;
    private static int[][] spritePixels;
    private static int volumeLevel;
    private static int bannerTimer;
    private static int bannerTextId;
    private static String driverName;
    private static int cheatKeyIndex;
    private static int lastKey;
    static int[] weights;
    static int[] sliceX;

    private static byte[][][] upgradeOptionStats;

    private void drawOrientationWarning(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            int centerX = getWidth() >> 1;
            int centerY = getHeight() >> 1;
            switch (languageIndex) {
                case 0:
                    // Anchor 17 is HCENTER|TOP. Lines are 20 px apart around the centre. An
                    // languageIndex outside 0..4 leaves only the black fill.
                    graphics.drawString("THIS GAME IS NOT", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTED IN", centerX, centerY - 30, 17);
                    graphics.drawString("PORTRAIT MODE.", centerX, centerY - 10, 17);
                    graphics.drawString("PLEASE TURN YOUR", centerX, centerY + 10, 17);
                    graphics.drawString("HANDSET TO", centerX, centerY + 30, 17);
                    graphics.drawString("LANDSCAPE VIEW.", centerX, centerY + 50, 17);
                    break;
                case 1:
                    graphics.drawString("CE JEU N'EST PAS", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTÉ EN", centerX, centerY - 30, 17);
                    graphics.drawString("MODE PORTRAIT.", centerX, centerY - 10, 17);
                    graphics.drawString("VEUILLEZ TOURNER", centerX, centerY + 10, 17);
                    graphics.drawString("VOTRE APPAREIL", centerX, centerY + 30, 17);
                    graphics.drawString("POUR PASSER EN", centerX, centerY + 50, 17);
                    graphics.drawString("MODE PAYSAGE.", centerX, centerY + 70, 17);
                    break;
                case 2:
                    graphics.drawString("DIESES SPIEL", centerX, centerY - 50, 17);
                    graphics.drawString("FUNKTIONIERT NICHT", centerX, centerY - 30, 17);
                    graphics.drawString("IM HOCHFORMAT.", centerX, centerY - 10, 17);
                    graphics.drawString("WÄHLE BITTE DAS", centerX, centerY + 10, 17);
                    graphics.drawString("QUERFORMAT.", centerX, centerY + 30, 17);
                    break;
                case 3:
                    graphics.drawString("QUESTO GIOCO NON", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTA LA", centerX, centerY - 30, 17);
                    graphics.drawString("MODALITÀ PORTRAIT.", centerX, centerY - 10, 17);
                    graphics.drawString("ATTIVA LA VISUALE", centerX, centerY + 10, 17);
                    graphics.drawString("LANDSCAPE SUL TUO", centerX, centerY + 30, 17);
                    graphics.drawString("DISPOSITIVO.", centerX, centerY + 50, 17);
                    return;
                case 4:
                    graphics.drawString("ESTE JUEGO NO ES", centerX, centerY - 50, 17);
                    graphics.drawString("COMPATIBLE EN", centerX, centerY - 30, 17);
                    graphics.drawString("MODO RETRATO. POR", centerX, centerY - 10, 17);
                    graphics.drawString("FAVOR, CAMBIA TU", centerX, centerY + 10, 17);
                    graphics.drawString("DISPOSITIVO A", centerX, centerY + 30, 17);
                    graphics.drawString("MODO APAISADO.", centerX, centerY + 50, 17);
                    break;
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == 0x10000000) {
            try {
                soundEnabled = true;
                // volumeLevel is kept within 0..3, and reaching 0 clears soundEnabled.
                if (++volumeLevel >= 4) {
                    volumeLevel = 3;
                }
                applyVolume();
            } catch (Exception ex) {
            }
        } else if (keyCode == 0x10010000) try {
            if (--volumeLevel <= 0) {
                volumeLevel = 0;
                soundEnabled = false;
            }
            applyVolume();
        } catch (Exception ex) {
        }
        // Presses within 100 ms of the last accepted one are dropped, including the two codes
        // above, after their volumeLevel step.
        if (System.currentTimeMillis() - lastKeyTime <= 100L) {
            return;
        }
        lastKeyTime = System.currentTimeMillis();
        heldKey = keyCode;
        byte button = mapKeyToButton(keyCode);
        // A button that is already held is not restarted.
        if (liveKeyStates[button] > 0) {
            return;
        }
        // A new press marks every other held button as released
        for (int i = 0; i < 20; i++) {
            if (liveKeyStates[i] > 0 && button != i) {
                liveKeyStates[i] = (byte) (-liveKeyStates[i]);
            }
        }
        liveKeyStates[button] = 1;
    }

    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int keyCode) {
        byte button = mapKeyToButton(keyCode);
        if (liveKeyStates[button] > 0) {
            // Negating the held count marks the release. A button that is not held is left alone.
            liveKeyStates[button] = (byte) (-liveKeyStates[button]);
        }
    }

    private static byte mapKeyToButton(int keyCode) {
        // Math.abs lets negative key codes match the same cases. 48..57 are '0'..'9' for buttons
        // 1..10, 42 is '*' and 35 is '#'. Unknown codes map to button 0.
        switch (Math.abs(keyCode)) {
            case 1:
                return 11;
            case 2:
                return 12;
            case 3:
                return 13;
            case 4:
                return 14;
            case 5:
                return 15;
            case 42:
                return 16;
            case 35:
                return 17;
            case 5308416:
                return 18;
            case 5242880:
                return 19;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
        }
        return 0;
    }

    // Positive states count frames held, negative ones mark a release for one frame
    private static void updateKeys() {
        for (int i = 0; i < 20; i++) {
            // The snapshot is taken before advancing, so callers see this frame's value.
            keyState[i] = liveKeyStates[i];
            if (liveKeyStates[i] != 0) {
                if (liveKeyStates[i] < 0) {
                    liveKeyStates[i] = 0;
                } else if (liveKeyStates[i] < 126) {
                    liveKeyStates[i]++;
                    // Buttons 18 and 19 are released automatically one frame after the press,
                    // whether or not keyReleased arrives.
                    if (i >= 18) {
                        liveKeyStates[i] = (byte) (-liveKeyStates[i]);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = 0;
            liveKeyStates[i] = 0;
        }
    }

    private static boolean hasReleasedKey() {
        // Button 0 collects unmapped keys, so it is ignored.
        for (int i = 1; i < 20; i++) {
            if (keyState[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void setScene(int newScreenId) {
        // The previous screen is kept in mode.
        previousScene = screenId;
        screenId = newScreenId;
        sceneStep = 0;
        fullRedrawPending = true;
        sceneChangePending = true;
    }

    static void startScene(int sceneId, int focus) {
        setScene(sceneId);
        nextScene = focus;
    }

    private static void resetGame() {
        money = 0;
        progress = 0;
        barWidth = 0;
        moneySpent = 0;
        allyCount = 0;
        updateRank();
        settings[4] = -1;
        settings[1] = 0;
        settings[2] = 0;
        settings[0] = 1;
        settings[3] = 0;
        settings[5] = 0;
        for (int i = 0; i < carCount; i++) {
            for (int k = 0; k < 9; k++) {
                equippedUpgrades[i][k] = 0;
            }
        }
        quickRaceTier = 0;
        metricUnits = true;
        cheatKeyIndex = 0;
        cheatMode = false;
        driverName = null;
    }

    static void startAnimation(int length) {
        bannerTimer = 0;
        animPhase = 2;
        bannerTextId = length;
    }

    private static void loadUpgradeTable(int stageIndex) {
        Resources.seek(4);
        statPointRates = new byte[5];
        for (int i = 1; i < 5; i++) {
            statPointRates[i] = (byte) Resources.readByte();
        }
        upgradeTabNames = new int[9];
        upgradeTabIcons = new int[9];
        upgradeOptionCounts = new byte[9];
        upgradeOptionNames = new int[9][];
        animFrames2 = new byte[9][];
        upgradeOptionStats = new byte[9][][];
        for (int i = 0; i < 9; i++) {
            upgradeTabNames[i] = Resources.readShort();
            upgradeTabIcons[i] = Resources.readByte();
            upgradeOptionCounts[i] = (byte) Resources.readByte();
            upgradeOptionNames[i] = new int[upgradeOptionCounts[i]];
            upgradeOptionStats[i] = new byte[upgradeOptionCounts[i]][5];
            animFrames2[i] = new byte[upgradeOptionCounts[i]];
            // Row 0 gets only its int value; its columns stay zero. The count byte must be at
            // least 1 here or this index throws.
            upgradeOptionNames[i][0] = Resources.readShort();
            for (int k = 1; k < upgradeOptionCounts[i]; k++) {
                int packed = Resources.readShort();
                upgradeOptionNames[i][k] = packed & 0x0FFF;
                animFrames2[i][k] = (byte) Resources.readByte();
                upgradeOptionStats[i][k][0] = (byte) Resources.readByte();
                // High bits of the first value hold the sign of each nibble in the second
                int flags = packed >> 12;
                int packed2 = Resources.readShort();
                for (int m = 1; m < 5; m++) {
                    // Each nibble of the second value becomes one column 1..4, and bit m-1 of the
                    // flags negates column m. For example, packed2 0x4321 with flags 0b0010 gives
                    // 1, -2, 3, 4. Only the four low flag bits are tested.
                    upgradeOptionStats[i][k][m] = (byte) (packed2 >> ((m - 1) << 2) & 0x0F);
                    if ((flags >> (m - 1) & 1) != 0) upgradeOptionStats[i][k][m] = (byte) (-upgradeOptionStats[i][k][m]);
                }
            }
        }
        maxUpgradePoints = new int[5];
        for (int i = 1; i < 5; i++) {
            for (int k = 0; k < 9; k++) {
                // The scan starts from row 0, whose columns are all zero, so each summed maximum
                // is never below zero.
                byte best = upgradeOptionStats[k][0][i];
                for (int n = 1; n < upgradeOptionCounts[k]; n++) {
                    if (best < upgradeOptionStats[k][n][i]) best = upgradeOptionStats[k][n][i];
                }
                maxUpgradePoints[i] += best;
            }
        }
    }

    private static void computeStats(int[] stats, byte[] levels) {
        for (int i = 0; i < 5; i++) stats[i] = 0;
        for (int i = 0; i < 9; i++) {
            // Each levels[i] must be below upgradeOptionCounts[i], or this throws.
            for (int k = 0; k < 5; k++) stats[k] += upgradeOptionStats[i][levels[i]][k];
        }
        for (int i = 0; i < 5; i++) {
            // This turns the column sum into a 4.12 fixed-point fraction of the percentage rate.
            // Multiplication binds tighter than the shift. For example, sum 5 at rate 20 gives 100
            // << 12 / 100 = 4096 (1.0). Column 0 always ends at zero because statPointRates[0] is
            // never read in.
            stats[i] = stats[i] * statPointRates[i] << 12;
            stats[i] /= 100;
        }
    }

    private static int applyStat(int value, int index, int[] stats) {
        int stat = stats[index];
        // Index 3 is inverted, so a positive stat shrinks the value.
        if (index == 3) stat = -stat;
        // This scales value by (1 + stat/4096). For example, value 200 with stat 2048 gives 300,
        // and index 3 gives 100. value * stat must fit in an int.
        return value + (value * stat >> 12);
    }

    private static void applyStatsTo(GameObject gameObject, int[] stats) {
        // All four values use stat column 1, and period uses column 3.
        for (int i = 0; i < 4; i++) gameObject.gearSpeeds[i] = applyStat(gameObject.gearSpeeds[i], 1, stats);
        gameObject.period = applyStat(gameObject.period, 3, stats);
    }

    // Renders one sprite frame into an ARGB buffer cached in the given slot
    private static void loadSprite(int slot, int spriteId, int frame) {
        Sprite sprite = sprites[spriteId];
        int[] bounds = new int[4];
        sprite.getFrameBounds(bounds, frame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // This collects garbage before allocating the width*height buffer.
        System.gc();

        int[] pixels = new int[width * height];
        byte count = sprite.frameModuleCounts[frame];
        // Each frame module entry takes four bytes: tile, x, y, flags.
        int index = sprite.frameModuleOffsets[frame] << 2;

        for (int p = 0; p < count; p++) {
            byte tile = sprite.frameModules[index++];
            int x = sprite.frameModules[index++] - minX;
            int y = sprite.frameModules[index++] - minY;
            byte flags = sprite.frameModules[index++];
            byte w = sprite.moduleWidths[tile];
            byte h = sprite.moduleHeights[tile];
            int flipX = (flags & 1) != 0 ? 1 : 0;
            int flipY = (flags & 2) != 0 ? 1 : 0;

            // The copy below reads from scratchPixels in either branch.
            if (sprite.moduleData != null) {
                sprite.decodeModule(tile, 0);
            } else if (sprite.moduleImages != null && sprite.moduleImages[sprite.currentPalette] != null && sprite.moduleImages[sprite.currentPalette][tile] != null) {
                readImagePixels(sprite.moduleImages[sprite.currentPalette][tile], scratchPixels, 0, w, 0, 0, w, h);
            }

            int src = 0, row, rowEnd, step;
            if (flipY != 0) {
                row = h - 1;
                rowEnd = -1;
                step = -1;
            } else {
                row = 0;
                rowEnd = h;
                step = 1;
            }

            for (; row != rowEnd; row += step) {
                int dst = (y + row) * width + x;
                if (flipX == 0) {
                    int remaining = w;
                    while (remaining-- > 0) {
                        // Pixels with a zero alpha byte are skipped, so overlapping modules only
                        // overwrite with visible pixels.
                        if ((scratchPixels[src] & 0xFF000000) != 0) pixels[dst] = scratchPixels[src];
                        src++;
                        dst++;
                    }
                } else {
                    // For a mirrored row, src jumps to the row's last pixel and is read backwards,
                    // then steps to the next row's start. For example, with w = 4, src 0 reads 3,
                    // 2, 1, 0 and then lands on 4.
                    src += w - 1;
                    for (int k = 0; k < w; k++) {
                        if ((scratchPixels[src - k] & 0xFF000000) != 0) pixels[dst] = scratchPixels[src - k];
                        dst++;
                    }
                    src++;
                }
            }
        }

        spritePixels[slot] = pixels;
        spriteBounds[slot] = new byte[4];
        // Width, height and offsets are stored as signed bytes, so they must stay within
        // -128..127. drawSprite reads them back signed.
        spriteBounds[slot][0] = (byte) width;
        spriteBounds[slot][1] = (byte) height;
        spriteBounds[slot][2] = (byte) minX;
        spriteBounds[slot][3] = (byte) minY;
    }

    // Draws a cached slot scaled by a 4.12 fixed-point factor
    static void drawSprite(int slot, int scale, int x, int y, int flags) {
        int[] pixels = spritePixels[slot];
        // 4096 is 1.0, so scale is capped at 2x. For example, w = 20 at 6144 draws 30 pixels wide.
        // A zero or negative scale yields no rows.
        if (scale > 8192) scale = 8192;
        byte w = spriteBounds[slot][0];
        byte h = spriteBounds[slot][1];
        byte ox = spriteBounds[slot][2];
        byte oy = spriteBounds[slot][3];
        int dw = w * scale >> 12;
        int dh = h * scale >> 12;
        int dx = ox * scale >> 12;
        int dy = oy * scale >> 12;
        int startCol, colStep, startRow, rowStep;

        // A flip is done by filling the destination from the far edge backwards.
        if ((flags & 1) == 0) {
            startCol = 0;
            colStep = 1;
        } else {
            startCol = dw - 1;
            colStep = -1;
        }
        if ((flags & 2) == 0) {
            startRow = 0;
            rowStep = 1;
        } else {
            startRow = dh - 1;
            rowStep = -1;
        }

        int destRow = startRow;
        for (int row = 0; row < dh; row++) {
            int destCol = startCol;
            for (int col = 0; col < dw; col++) {
                // This is nearest-neighbour sampling mirrored about the centre, clamped to the
                // source edges. scratchPixels must hold dw*dh ints.
                int srcX = (col - (dw >> 1) << 12) / scale + (w >> 1);
                int srcY = (row - (dh >> 1) << 12) / scale + (h >> 1);
                if (srcX < 0) srcX = 0;
                if (srcX >= w) srcX = w - 1;
                if (srcY < 0) srcY = 0;
                if (srcY >= h) srcY = h - 1;
                scratchPixels[destCol + destRow * dw] = pixels[srcX + srcY * w];
                destCol += colStep;
            }
            destRow += rowStep;
        }

        int drawX = x + dx;
        int drawY = y + dy;
        try {
            graphics.drawRGB(scratchPixels, 0, dw, drawX, drawY, dw, dh, true);
        } catch (Exception ex) {
        }
    }

    private static void setSpriteAlpha(int slot, int alpha) {
        int[] pixels = spritePixels[slot];
        int length = pixels.length;
        int alphaBits = alpha & 0xFF;
        for (int i = length - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                int color = pixels[i];
                // Only visible pixels get the new alpha. After alpha 0, later calls skip those
                // pixels, so that change cannot be undone here.
                pixels[i] = (color & 0x00FFFFFF) | (alphaBits << 24);
            }
        }
    }

    private static void fillClipped(int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // The rectangle is intersected with the current clip by hand before filling, and returns
        // early if it lies fully outside.
        if (x >= clipRight || x + w < clipX || y >= clipBottom || y + h < clipY) return;
        if (x < clipX) {
            int d = clipX - x;
            x += d;
            w -= d;
        }
        if (x + w >= clipRight) w -= (x + w) - clipRight;
        if (y < clipY) {
            int d = clipY - y;
            y += d;
            h -= d;
        }
        if (y + h >= clipBottom) h -= (y + h) - clipBottom;
        graphics.fillRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Writes the number right-aligned into numberBytes, optionally followed by a text label
    private static void formatNumber(int value, int context, int groupPos) {
        int count = 0;
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        int pos = numberBytes.length - 1;
        if (context >= 0) {
            byte[] text = Resources.getTextBytes(context);
            int len = text.length;
            int start = pos - len;
            System.arraycopy(text, 0, numberBytes, start + 1, len);
            numberBytes[start] = 32;
            pos = start - 1;
        }
        do {
            count++;
            // Digits are written backwards from the end of numberBytes, after any label.
            numberBytes[pos--] = (byte) (value % 10 + '0');
            value /= 10;
            // After groupPos digits, a ',' is written when languageIndex is 1 and a '.' otherwise.
            if (groupPos == count) {
                int sep = languageIndex == 1 ? 44 : 46;
                numberBytes[pos--] = (byte) sep;
            }
            // Contexts 334 and 112 get a space every three digits, so 1234567 becomes "1 234 567".
            if (value > 0 && (context == 334 || context == 112) && count % 3 == 0) numberBytes[pos--] = 32;
        } while (pos >= 0 && value > 0);
        // The minus sign is added only if the buffer still has room.
        if (negative != 0 && pos >= 0) numberBytes[pos--] = 45;
        // textStart..textEnd marks the written range for the caller.
        numberStart = pos + 1;
        textEnd = numberBytes.length;
    }

    private static int drawNumber(int value, int context, int unused1, int unused2, int x, int y, int align) {
        formatNumber(value, context, 0);
        Sprite.textStart = numberStart;
        Sprite.textEnd = textEnd;
        drawText(numberBytes, 2, x, y, align);
        // The range is reset to -1 so later draws are not limited to this number.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return Sprite.lastWidth;
    }

    // Returns the index where the line starting at start has to be broken
    private static int findLineBreak(String text, int fontIndex, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int lastBreak = start;
        int wordStart = start;
        while (true) {
            if (width >= maxWidth) break;
            if (pos == length || text.charAt(pos) == '\n') {
                if (inWord) {
                    fonts[fontIndex].measureSubstring(text, wordStart, pos);
                    width += Sprite.lastWidth;
                }
                // A single word wider than maxWidth still gets its own line rather than an empty
                // one.
                if (width < maxWidth || lastBreak == start) lastBreak = pos;
                break;
            } else if (inWord) {
                if (text.charAt(pos) == ' ') {
                    fonts[fontIndex].measureSubstring(text, wordStart, pos);
                    width += Sprite.lastWidth;
                    if (width >= maxWidth) {
                        // An overlong first word breaks right after itself.
                        if (lastBreak == start) lastBreak = pos;
                        break;
                    }
                    lastBreak = pos;
                    inWord = false;
                    continue;
                } else {
                    pos++;
                    continue;
                }
            } else {
                if (text.charAt(pos) == ' ') {
                    // Each extra space adds the font's space width from fontMetrics[3].
                    width += fonts[fontIndex].metrics[3];
                    pos++;
                } else {
                    wordStart = pos;
                    inWord = true;
                }
            }
        }
        return lastBreak;
    }

    private static byte[] wrapTextBytes(byte[] bytes, int fontIndex, int maxWidth) {
        try {
            // This round-trips through UTF-8 and returns null if decoding or wrapping fails.
            String wrapped = wrapTextString(new String(bytes, "UTF-8"), fontIndex, maxWidth);
            return wrapped.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    private static String wrapTextString(String text, int fontIndex, int maxWidth) {
        int length = text.length();
        String result = new String(text);
        int lineEnd;
        for (int i = 0; i < length; i = lineEnd + 1) {
            lineEnd = findLineBreak(text, fontIndex, i, maxWidth);
            // If no break advances past i and the character is not a newline, the rest is left
            // unwrapped, which ends the loop.
            if (lineEnd == i && text.charAt(lineEnd) != '\n') lineEnd = length;
            if (lineEnd < length) {
                // The character at the break is replaced by '\n', so result keeps the length of
                // text and later indices from text still line up.
                result = new StringBuffer().append(result.substring(0, lineEnd)).append('\n').append(result.substring(lineEnd + 1)).toString();
            }
        }
        return result;
    }

    private static void drawTextAt(int textId, int fontIndex, int x, int y, int align) {
        fonts[fontIndex].drawString(graphics, Resources.getString(textId), x, y, align, false);
    }

    private static void drawTextAligned(int textId, int fontIndex, int x, int y, int align, boolean shadow) {
        fonts[fontIndex].drawString(graphics, Resources.getString(textId), x, y, align, false);
    }

    private static void drawStringAt(String text, int fontIndex, int x, int y, int align) {
        fonts[fontIndex].drawString(graphics, text, x, y, align, false);
    }

    private static void drawStringDefault(String text, int ignoredIndex, int x, int y, int align, boolean shadow) {
        fonts[0].drawString(graphics, text, x, y, align, false);
    }
    static boolean paused;
    static int[] raceTotals;
    private static int[][] carPartMasks;
    private static int[][] paintColors;
    private static byte[] carExtraSprites;
    private static short[][] baseStats;
    private static int[] objectLinks;
    private static byte[][] bestRanks;
    private static int[][] bestScores;
    static int bonusPoints;
    static int score;
    static int nitroLevel;
    static int nitroGainRate;
    private static int messageId;
    private static int timeBonus;
    static int hudRedrawFlags;
    private static int takedownCount;
    private static int heatTimer;
    private static boolean heatActive;
    private static short[][] fontMetrics;
    private static int startPosition;
    static int raceClock;
    static boolean raceStarted;
    private static int countdown;
    private static int timeBonusBase;
    private static boolean specialTakedown;

    private static void drawText(byte[] text, int font, int x, int y, int anchor) {
        try {
            // If UTF-8 decoding or drawing fails, nothing is drawn.
            fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, false);
        } catch (Exception e) {
        }
    }

    private static int drawWrappedText(byte[] text, int font, int x, int y, int anchor) {
        try {
            // x is not used here; the width passed is always 320. Returns 0 if decoding fails.
            return fonts[font].drawWrapped(graphics, new String(text, "UTF-8"), 320, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int drawWrappedText(String text, int font, int x, int y, int anchor) {
        return fonts[font].drawWrapped(graphics, text, 320, y, anchor);
    }

    // Integers are stored big-endian.
    private static boolean saveData() throws RecordStoreException {
        // The record is one fixed-size block. loadData rejects any record whose length differs
        // from SaveLayout.TOTAL_SIZE, so every offset written here must stay inside it and match
        // the offsets read back there.
        byte[] data = new byte[SaveLayout.TOTAL_SIZE];
        RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
        data[0] = 1;
        data[1] = (byte) languageIndex;
        data[2] = (byte) (soundEnabled ? 1 : 0);
        data[4] = (byte) volumeLevel;
        data[3] = (byte) (metricUnits ? 1 : 0);
        data[5] = (byte) (initialized ? 1 : 0);
        for (int i = 0; i < bestRanks.length; i++) {
            // Five bytes per row from offset 6, so the rows must fit before the scores at 36. For
            // example, six rows end exactly at 36.
            System.arraycopy(bestRanks[i], 0, data, 6 + (i * 5), 5);
        }
        for (int i = 0; i < bestScores.length; i++) {
            for (int i2 = 0; i2 < bestScores[i].length; i2++) {
                // Each score takes 4 bytes from offset 36, indexed row-major. For example, row 1,
                // column 2 of a 5-wide table is slot 7, which starts at byte 64.
                data[36 + ((i * bestScores[i].length + i2) << 2)] = (byte) (bestScores[i][i2] >> 24);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 1] = (byte) (bestScores[i][i2] >>> 16);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 2] = (byte) (bestScores[i][i2] >>> 8);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 3] = (byte) bestScores[i][i2];
            }
        }
        for (int i = 0; i < carCount; i++) {
            // Nine bytes per entry from offset 156, one entry for each of the first carCount
            // rows.
            System.arraycopy(equippedUpgrades[i], 0, data, 156 + (i * 9), 9);
        }
        System.arraycopy(achievements, 0, data, SaveLayout.ACHIEVEMENTS_OFFSET, SaveLayout.ACHIEVEMENTS_LENGTH);
        for (int i = 0; i < 9; i++) {
            System.arraycopy(upgradeStates[i], 0, data, SaveLayout.UPGRADE_STATES_OFFSET + (i << 2), 4);
        }
        for (int i = 0; i < unlockFlags.length; i++) {
            System.arraycopy(unlockFlags[i], 0, data, SaveLayout.UNLOCK_OFFSET + i * unlockFlags[i].length, unlockFlags[i].length);
        }
        System.arraycopy(carStates, 0, data, SaveLayout.CAR_STATES_OFFSET, SaveLayout.CAR_STATES_LENGTH);
        data[SaveLayout.PROGRESS_OFFSET] = (byte) (progress >> 24);
        data[SaveLayout.PROGRESS_OFFSET + 1] = (byte) (progress >>> 16);
        data[SaveLayout.PROGRESS_OFFSET + 2] = (byte) (progress >>> 8);
        data[SaveLayout.PROGRESS_OFFSET + 3] = (byte) progress;
        data[SaveLayout.MONEY_OFFSET] = (byte) (money >> 24);
        data[SaveLayout.MONEY_OFFSET + 1] = (byte) (money >>> 16);
        data[SaveLayout.MONEY_OFFSET + 2] = (byte) (money >>> 8);
        data[SaveLayout.MONEY_OFFSET + 3] = (byte) money;
        data[SaveLayout.MONEY_SPENT_OFFSET] = (byte) (moneySpent >> 24);
        data[SaveLayout.MONEY_SPENT_OFFSET + 1] = (byte) (moneySpent >>> 16);
        data[SaveLayout.MONEY_SPENT_OFFSET + 2] = (byte) (moneySpent >>> 8);
        data[SaveLayout.MONEY_SPENT_OFFSET + 3] = (byte) moneySpent;
        data[SaveLayout.ALLY_COUNT_OFFSET] = (byte) (allyCount >> 24);
        data[SaveLayout.ALLY_COUNT_OFFSET + 1] = (byte) (allyCount >>> 16);
        data[SaveLayout.ALLY_COUNT_OFFSET + 2] = (byte) (allyCount >>> 8);
        data[SaveLayout.ALLY_COUNT_OFFSET + 3] = (byte) allyCount;
        // The name is stored as a length byte followed by the bytes of getBytes(). When the name
        // is null or empty, nothing is written and the length byte stays 0, so loadData reads back
        // an empty name.
        if (driverName != null && driverName.length() > 0) {
            data[SaveLayout.NAME_OFFSET] = (byte) driverName.length();
            System.arraycopy(driverName.getBytes(), 0, data, SaveLayout.NAME_OFFSET + 1, driverName.length());
        }
        System.arraycopy(settings, 0, data, SaveLayout.SETTINGS_OFFSET, 6);
        // Returns true when record 1 was overwritten. Returns false when the store was empty and a
        // first record was added.
        try {
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
                return true;
            }
            resetSaveData();
            recordStore.addRecord(data, 0, data.length);
            return false;
        } finally {
            recordStore.closeRecordStore();
        }
    }

    private static boolean loadData() throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
        byte[] data = null;
        try {
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } finally {
            recordStore.closeRecordStore();
        }
        // Only a record of exactly the expected size is read. A missing or differently sized
        // record leads to the reset below, which writes fresh defaults.
        if (data != null && data.length == SaveLayout.TOTAL_SIZE) {
            // A first byte other than 1 leaves every field as it was, yet the method still returns
            // true.
            if (data[0] == 1) {
                // Bytes are sign-extended here, so a stored value above 127 comes back negative.
                languageIndex = data[1];
                soundEnabled = data[2] != 0;
                metricUnits = data[3] != 0;
                volumeLevel = data[4];
                initialized = data[5] != 0;
                for (int i = 0; i < bestRanks.length; i++) {
                    System.arraycopy(data, 6 + (i * 5), bestRanks[i], 0, 5);
                }
                for (int i = 0; i < bestScores.length; i++) {
                    for (int i2 = 0; i2 < bestScores[i].length; i2++) {
                        bestScores[i][i2] = (data[36 + ((i * bestScores[i].length + i2) << 2)] & 0xff) << 24
                                | (data[36 + ((i * bestScores[i].length + i2) << 2) + 1] & 0xff) << 16
                                | (data[36 + ((i * bestScores[i].length + i2) << 2) + 2] & 0xff) << 8
                                | data[36 + ((i * bestScores[i].length + i2) << 2) + 3] & 0xff;
                    }
                }
                for (int i = 0; i < carCount; i++) {
                    System.arraycopy(data, 156 + (i * 9), equippedUpgrades[i], 0, 9);
                }
                System.arraycopy(data, SaveLayout.ACHIEVEMENTS_OFFSET, achievements, 0, SaveLayout.ACHIEVEMENTS_LENGTH);
                for (int i = 0; i < 9; i++) {
                    System.arraycopy(data, SaveLayout.UPGRADE_STATES_OFFSET + (i << 2), upgradeStates[i], 0, 4);
                }
                for (int i = 0; i < unlockFlags.length; i++) {
                    System.arraycopy(data, SaveLayout.UNLOCK_OFFSET + i * unlockFlags[i].length, unlockFlags[i], 0, unlockFlags[i].length);
                }
                System.arraycopy(data, SaveLayout.CAR_STATES_OFFSET, carStates, 0, SaveLayout.CAR_STATES_LENGTH);
                progress = (data[SaveLayout.PROGRESS_OFFSET] & 0xff) << 24 | (data[SaveLayout.PROGRESS_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.PROGRESS_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.PROGRESS_OFFSET + 3] & 0xff;
                money = (data[SaveLayout.MONEY_OFFSET] & 0xff) << 24 | (data[SaveLayout.MONEY_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.MONEY_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.MONEY_OFFSET + 3] & 0xff;
                moneySpent = (data[SaveLayout.MONEY_SPENT_OFFSET] & 0xff) << 24 | (data[SaveLayout.MONEY_SPENT_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.MONEY_SPENT_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.MONEY_SPENT_OFFSET + 3] & 0xff;
                allyCount = (data[SaveLayout.ALLY_COUNT_OFFSET] & 0xff) << 24 | (data[SaveLayout.ALLY_COUNT_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.ALLY_COUNT_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.ALLY_COUNT_OFFSET + 3] & 0xff;
                // The name length is limited to what one byte can hold.
                byte nameLength = data[SaveLayout.NAME_OFFSET];
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(data, SaveLayout.NAME_OFFSET + 1, nameBytes, 0, nameLength);
                driverName = new String(nameBytes);
                System.arraycopy(data, SaveLayout.SETTINGS_OFFSET, settings, 0, 6);
            }
            return true;
        }
        // The defaults are set before saving, so the record written matches the in-memory state.
        resetSaveData();
        saveData();
        return false;
    }

    private static void resetSaveData() {
        for (int i = 0; i < bestRanks.length; i++) {
            for (int i2 = 0; i2 < bestRanks[i].length; i2++) {
                // -1 marks an empty rank or score slot. The same i2 indexes bestScores, so each
                // bestScores row must be at least as long as its bestRanks row.
                bestRanks[i][i2] = (byte) -1;
                bestScores[i][i2] = -1;
            }
        }
        for (int i3 = 0; i3 < carStates.length; i3++) {
            // Seeded from column 6 of carTable, which needs at least as many rows as
            // carStates has entries.
            carStates[i3] = (byte) carTable[i3][6];
        }
        for (int i4 = 0; i4 < achievements.length; i4++) {
            achievements[i4] = (byte) 0;
        }
        for (int i5 = 0; i5 < unlockFlags.length; i5++) {
            for (int i6 = 0; i6 < unlockFlags[i5].length; i6++) {
                unlockFlags[i5][i6] = (byte) 0;
            }
        }
        for (int i7 = 0; i7 < upgradeStates.length; i7++) {
            for (int i8 = 0; i8 < upgradeStates[i7].length; i8++) {
                // Rows 0 and 1 are set to 2 in full. Every other row gets 2 only in its first
                // byte.
                if ((i7 == 0) || (i7 == 1) || (i8 == 0)) {
                    upgradeStates[i7][i8] = (byte) 2;
                } else {
                    upgradeStates[i7][i8] = (byte) 0;
                }
            }
        }
        // Done after the clearing loop above, which would otherwise overwrite it.
        unlockFlags[0][0] = (byte) 1;
    }

    static void startWreckSequence() {
        // Repeat calls while a race is running are ignored, so the start position is recorded
        // once.
        if (!raceStarted) {
            startPosition = player.trackPosition;
            raceStarted = true;
            nitroLevel = 0;
            // 14336 is 3.5 × 4096, in the same units as the other timers.
            countdown = 14336;
            failTimer = 14336;
            isGameOver = true;
            GameObject.resetAll();
            player.lap = 1;
            setScene(48);
        }
    }

    /**
     * A valueIndex into bonusValues gives the cash amount. A countIndex of -1 means no counter in
     * raceStats is incremented.
     */
    private static void addBonus(boolean deduct, int valueIndex, int points, int nitroGain, int statIndex, int countIndex, boolean combo) {
        int value = bonusLevels[valueIndex];
        bonusPoints += points;
        // nitroGainRate is a 4096-based multiplier. For example, gain 256 at rate 2048 adds 128,
        // and at rate 4096 adds 256.
        nitroLevel += (nitroGain * nitroGainRate) >> 12;
        if (nitroLevel > 4096) {
            nitroLevel = 4096;
        }
        hudRedrawFlags |= 0x80000;
        if (!(gameMode == MODE_KNOCKOUT || gameMode == MODE_STAKE_RACE || gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_TIME_TRIAL)) {
            hudRedrawFlags |= 4;
        }
        // In mode 4, deducting events take cash away instead of paying. The loss is clamped so a
        // non-negative balance stops at 0, and combos and doubling are skipped.
        if (gameMode == MODE_KNOCKOUT && deduct) {
            if (value > score) {
                value = score;
            }
            score -= value;
            hudRedrawFlags |= 0x40;
            raceTotals[statIndex] -= value;
            if (countIndex >= 0) {
                raceTotals[countIndex]++;
            }
            return;
        }
        boolean doubled = pursuer.doubleBonus;
        // Combo events add to the running combo and refresh its timer. Only non-combo events can
        // be doubled.
        if (combo) {
            pendingBonus += value;
            comboEventCount++;
            bonusTimer = 8192;
        } else {
            if (doubled) {
                score += value;
                // The doubled share is also counted in raceStats[13], on top of the normal credit
                // below.
                raceTotals[13] += value;
            }
            hudRedrawFlags |= 0x40;
        }
        // Reached by both combo and non-combo events, so a doubled event pays twice its value in
        // total.
        score += value;
        raceTotals[statIndex] += value;
        if (countIndex >= 0) {
            raceTotals[countIndex]++;
        }
    }

    static void queueEvent(int event, boolean isPositive) {
        pointsPopupLevel[eventQueueIndex] = event;
        pointsPopupTimer[eventQueueIndex] = 4096;
        pointsPopupDoubled[eventQueueIndex] = isPositive;
        eventQueueIndex++;
        // The index wraps at 1, so there is a single slot. Each new event overwrites it and
        // restarts its timer.
        if (eventQueueIndex == 1) {
            eventQueueIndex = 0;
        }
    }

    static void showPoints(int x, int y) {
        // The bound of 1 matches the single queue slot used by queueEvent.
        for (int i = 0; i < 1; i++) {
            if (pointsPopupTimer[i] > 0) {
                // rises up to 30 pixels while the timer runs out
                int offset = (4096 - pointsPopupTimer[i]) * 30 / 4096;
                fonts[2].letterSpacing = 0;
                drawStringAt(new StringBuffer().append("+").append(bonusLevels[pointsPopupLevel[i]]).toString(), 2, x, y - offset, 17);
                pointsPopupTimer[i] -= deltaTime;
            }
        }
    }

    static void applyEvent(int eventType) {

        // Event types without a case, such as 5 and 9, change no score but still go through the
        // message step at the end.
        switch (eventType) {
            case 0:
                addBonus(false, 2, 2, 10, 5, 6, false);
                break;
            case 1:
                addBonus(false, 3, 3, 20, 7, 8, false);
                break;
            case 2:
                addBonus(true, 1, 2, 25, 13, -1, false);
                break;
            case 3:
                // 227555 is 200 run through the km/h conversion in loadCarData: (200 << 12) × 10 /
                // 36.
                if (player.speed > 227555) {
                    addBonus(false, 3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addBonus(false, 3, 1, 16, 9, 10, false);
                break;
            case 6:
                addBonus(true, 4, 2, 85, 3, 4, false);
                break;
            case 7:
                addBonus(true, 3, 5, 51, 3, 4, false);
                break;
            case 8:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 10:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 11:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 12:
                addBonus(true, 3, 5, 51, 3, 4, false);
                break;
            case 13:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 14:
                addBonus(false, 5, 5, 256, 3, 4, true);
                break;
            case 15:
                // The time bonus is computed only while fewer than 2 checkpoints have been passed.
                if (player.checkpointsPassed >= 2) {
                    return;
                }
                timeBonus = (raceClock - player.raceTime) + timeBonusBase;
                // Scales by 1024/100. For example, 500 becomes 5120.
                timeBonus = (timeBonus << 10) / 100;
                break;
            case 16:
                addBonus(false, 8, 15, 1536, 1, 2, true);
                break;
            case 17:
                addBonus(true, 9, 20, 2048, 1, 2, true);
                break;
            case 18:
                addBonus(false, 9, 20, 1536, 1, 2, true);
                break;
            case 19:
                addBonus(true, 8, 15, 768, 1, 2, true);
                break;
            case 20:
                specialTakedown = true;
                addBonus(false, 8, 15, 1536, 1, 2, true);
                break;
        }

        // These caps also cover paths that raised the values without checking them.
        if (bonusPoints > 600) {
            bonusPoints = 600;
        }
        if (nitroLevel > 4096) {
            nitroLevel = 4096;
        }

        // Modes 2 and 3 never show messages. A running message is replaced only by an event whose
        // type is the same or higher, and flag 128 marks that interruption.
        if (((messageTimer <= 0) || (eventType + 77 >= messageId)) && gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL) {
            if (messageTimer > 0) {
                hudRedrawFlags |= 128;
            }
            hudRedrawFlags |= 1;
            messageId = eventType + 77;
            // The message lasts 16384, four times the 4096 used for a popup.
            messageTimer = 16384;
        }
    }

    static void activateHeat() {
        // 12288 is 3 × 4096.
        heatTimer = 12288;
        heatActive = true;
    }

    static void onContact(GameObject carA, int direction) {
        // Direction 0 is handled apart from all other directions. In mode 1, it also counts
        // takedowns of type 1 and type 3 objects.
        if (direction == 0) {
            if (gameMode == MODE_KNOCKOUT) {
                if (carA.type == 3) {
                    applyEvent(17);
                } else if (carA.variant == 0) {
                    applyEvent(20);
                } else {
                    applyEvent(19);
                }
            } else {
                if (gameMode == 1) {
                    if (carA.type == 3) {
                        takedownCount++;
                    } else if (carA.type == 1) {
                        takedownCount++;
                    }
                    hudRedrawFlags |= 16;
                }
                if (carA.type == 3) {
                    applyEvent(17);
                } else if (carA.type == 1) {
                    applyEvent(16);
                }
            }
        } else {
            if (carA.type == 2) {
                if (gameMode == MODE_KNOCKOUT) {
                    applyEvent(12);
                } else {
                    applyEvent(7);
                }
            } else if (carA.type == 1) {
                if (gameMode == MODE_KNOCKOUT) {
                    if (carA.variant == 0) {
                        applyEvent(14);
                    } else {
                        applyEvent(13);
                    }
                } else if (direction == 3) {
                    if (player.lap > 1) {
                        applyEvent(9);
                    } else {
                        applyEvent(8);
                    }
                } else {
                    applyEvent(10);
                }
            } else if (carA.type == 3) {
                applyEvent(11);
            }
        }
    }

    /**
     * Reads one record from "/6" at offset i in a fixed field order. Returns its first byte, or -1
     * if reading fails. On failure, carObj keeps whatever fields were filled before the error.
     */
    private static int loadCarData(int i, GameObject carObj) {
        int result = -1;
        try {
            Resources.openPack("/6");
            Resources.seek(i);
            carObj.reset(0, 0, 0, 0);
            result = Resources.readByte();
            carObj.hasNitro = Resources.readByte() != 0;
            // loadCarRecord skips these 14 bytes (two bytes, six shorts) by reading one byte and
            // skipping 13, so both methods must change together.
            carObj.maxSpeed = Resources.readShort() << 12;
            carObj.acceleration = Resources.scale(Resources.readShort(), 8);
            // speeds are stored in km/h and converted to fixed-point m/s
            for (int i2 = 0; i2 < 4; i2++) {
                // For example, 100 becomes (100 << 12) × 10 / 36 = 113777.
                carObj.gearSpeeds[i2] = ((Resources.readShort() << 12) * 10) / 36;
            }
            // Entry 0 is always 0, followed by the count of entries read from the stream.
            carObj.speedLevels = new int[Resources.readByte() + 1];
            carObj.speedLevels[0] = 0;
            for (int i3 = 0; i3 < carObj.speedLevels.length - 1; i3++) {
                carObj.speedLevels[i3 + 1] = ((Resources.readShort() << 12) * 10) / 36;
            }
            carObj.specs = new short[12];
            // The byte is divided by 100 into 4096 units. For example, 50 gives 2048.
            int value = (Resources.readByte() * 10 << 12) / 1000;
            carObj.specs[0] = (short) value;
            value = (Resources.readByte() * 10 << 12) / 1000;
            carObj.specs[1] = (short) value;
            carObj.specs[2] = (short) (Resources.readByte() * 100);
            carObj.health = carObj.specs[2];
            carObj.specs[4] = (short) Resources.readByte();
            carObj.specs[5] = (short) Resources.readByte();
            carObj.specs[6] = (short) Resources.readByte();
            carObj.specs[7] = (short) Resources.readByte();
            carObj.specs[8] = (short) Resources.readByte();
            // The 11 bytes read into specs here are the "+ 11" skipped by loadCarRecord.
            carObj.specs[9] = (short) (Resources.readByte() * 10);
            carObj.specs[10] = (short) Resources.readByte();
            carObj.specs[11] = (short) Resources.readByte();
            int i4;
            int i5;
            // Only type 0 keeps the palettes. Other types skip the same bytes so that colourCount
            // is read from the right place.
            if (carObj.type == 0) {
                GameObject.paletteData = new byte[6][];
                for (i4 = 0; i4 < 6; i4++) {
                    i5 = Resources.readByte();
                    GameObject.paletteData[i4] = new byte[i5 * 3];
                    if (i5 > 0) {
                        Resources.readBytes(GameObject.paletteData[i4], 0, i5 * 3);
                    }
                }
            } else {
                for (i4 = 0; i4 < 6; i4++) {
                    Resources.skip(Resources.readByte() * 3);
                }
            }
            // loadCarRecord reads this same byte as its color count.
            carObj.colourCount = (byte) Resources.readByte();
            carObj.stats = carObj.specs;
            carObj.variantCount = carObj.colourCount;
        } catch (Exception e) {
        }
        return result;
    }

    private static void loadCarRecord(int i) {
        int i2;
        Resources.seek(carTable[i][0]);
        objectLinks[i] = Resources.readByte();
        Resources.skip(13);
        Resources.skip((Resources.readByte() * 2) + 11);
        for (int i3 = 0; i3 < 6; i3++) {
            Resources.skip(Resources.readByte() * 3);
        }
        paintColors[i] = new int[Resources.readByte()];
        for (i2 = 0; i2 < paintColors[i].length; i2++) {
            // Colors are made fully opaque with alpha 0xff.
            paintColors[i][i2] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        }
        carExtraSprites[i] = (byte) Resources.readByte();
        baseStats[i][0] = (short) Resources.readShort();
        baseStats[i][1] = (short) Resources.readShort();
        baseStats[i][2] = (short) Resources.readByte();
        baseStats[i][3] = (short) Resources.readByte();
        i2 = Resources.readByte();
        for (int i4 = 0; i4 < i2; i4++) {
            int part = Resources.readByte();
            carPartMasks[i][part] = Resources.readShort();
        }
        for (i2 = 0; i2 < 9; i2++) {
            // Bit 0 is forced on in parts 0 to 8, so each carPartMasks row needs at least 9
            // entries.
            carPartMasks[i][i2] = carPartMasks[i][i2] | 1;
        }
        // Part 0 gets one bit per color. For example, 5 colors give 0x1F.
        carPartMasks[i][0] = (1 << paintColors[i].length) - 1;
    }

    private static void loadGlyphs() {
        glyphIndex = new short[560];
        fontMetrics = new short[3][4];
        try {
            int length = glyphCodes.length;
            for (int i = 0; i < glyphIndex.length; i++) {
                // Codes not listed in glyphCodes map to position 0, the same as glyphCodes[0].
                // Every code must be below 560.
                glyphIndex[i] = 0;
            }
            for (int i2 = 0; i2 < length; i2++) {
                glyphIndex[glyphCodes[i2]] = (byte) i2;
            }
            for (int i = 0; i < 3; i++) {
                // Metrics for fonts 0 to 2 come from blocks 1 to 3, four shorts each. A read
                // failure leaves the remaining values at 0.
                Resources.seek(i + 1);
                for (int b = 0; b < 4; b++) {
                    fontMetrics[i][b] = (short) Resources.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadFont(int fontEntry, int fontSlot) {
        fonts[fontSlot] = new Sprite();
        fonts[fontSlot].load(Resources.readEntry(fontEntry), 0, 0, -1);
        // All fonts share one glyphIndex table. The slot i2 also picks the metrics row, so it must
        // be 0 to 2.
        fonts[fontSlot].glyphIndex = glyphIndex;
        fonts[fontSlot].metrics = fontMetrics[fontSlot];
    }

    private static void releaseFont() {
        // Only font slot 1 is released. The array still holds the sprite afterward.
        Sprite sprite = fonts[1];
        if (sprite != null) {
            if (sprite.moduleImages != null) {
                for (int i = 0; i < sprite.paletteCount; i++) {
                    if (sprite.moduleImages[i] != null) {
                        for (int i2 = 0; i2 < sprite.moduleImages[i].length; i2++) {
                            // Glyph references are cleared before release() is called.
                            sprite.moduleImages[i][i2] = null;
                        }
                        sprite.moduleImages[i] = null;
                    }
                }
            }
            sprite.release();
        }
    }
    private static int[] previewStats;
    private static byte[] previewUpgrades;
    private static byte[] eligibleEvents;
    private static int[] optionLabelWidths;
    private static byte choiceCount;
    private static byte[][][] eventTrackOutlines;
    private static int[][][] eventData;
    static boolean isPaused;
    private static int loadingStep;
    private static int loadingItem;
    static int baseCenterY;
    private static int[] trackImageParams;
    private static int farLayerBaseY;
    private static int nearLayerBaseY;
    private static int farParallax;
    private static int nearParallax;
    private static int skyColor;
    private static int horizonFillColor;
    
    private static int wideRowFadeColor;
    private static int wallFogColor;
    private static int fogColor;
    private static int fogStartDepth;
    
    private static int wallColorEven;
    private static int wallColorOdd;
    private static int leftSpeedLineColor;
    private static int rightSpeedLineColor;
    static int laneWidth;
    static int firstLaneCenter;
    static int[] segmentBends;
    static int[] segmentPitches;
    static byte[] segmentLaneCuts;
    private static int defaultIndex;
    private static byte[] groupSizes;
    static short[][] frameTable;
    private static int sideTypeCount;
    private static int[] sideTypeWidths;
    static short[][] scenerySpriteFrames;
    static short[][] sceneryLinkedSprites;
    static int[] sceneryHeights;
    static byte[] sceneryPointTypes;
    static short[] sceneryPointX;
    static short[] segmentObjects;
    static byte[] segmentEdgeFlags;
    private static int roadsideOffset;
    private static int beatCount;
    private static int sceneryShade;
    private static int fireDelay;
    private static int sceneryCount;
    private static int[] sceneryColors;
    private static short[] sceneryWidths;
    private static short[] extraB;
    private static int evenBandColor;
    private static int lastVelocity;
    private static int oddBandColor;
    private static int lastProgram;
    private static int backgroundColor;
    private static int lastPressure;
    private static int lastControl;
    private static int lastTick;
    private static int evenGroundColor;
    private static int oddGroundColor;
    private static int[] baseOffsetX;
    private static int[] baseOffsetY;
    private static int[] baseOffsetZ;
    private static boolean[] spritesToLoad;
    private static Image iconImage;
    
    private static Image boost0Image;
    private static Image boost1Image;
    private static Image brake0Image;
    private static Image brake1Image;
    
    /**
     * Parses level entry levelIndex of "/2" and keeps only the wave numbered seed. Every field is
     * read in fixed file order, so moving, adding or dropping a read shifts all later values. A
     * failure stops parsing where it happens: fields read so far hold new values, and the rest
     * keep those of an earlier load.
     */
    private static void loadLevel(int levelIndex, int seed) {
    	try {        

    		Resources.openPack("/2");
    		Resources.seek(levelIndex);

    		int wavesN = Resources.readByte();

    		int enemiesN = -1;


    		// Each wave record has the same layout that case 32 of loadMenuStep reads. It is 7
    		// bytes, one byte (kept here only for the selected wave), 38 bytes, a count byte with
    		// 5 bytes per item, then a short count of shorts. If no wave matches seed, enemiesN
    		// stays -1 and the skip loop below does nothing.
    		for (int i = 0; i < wavesN; i++) {

    			Resources.skip(7);

    			if (i == seed) {
    				enemiesN = Resources.readByte();
    			} else {
    				Resources.readByte();
    			}

    			Resources.skip(38);
    			Resources.skip(Resources.readByte() * 5);
    			int segmentObjectCount = Resources.readShort(); 
    			
    			if (i == seed) {
					segmentObjects = new short[segmentObjectCount];
					for (int j = 0; j < segmentObjectCount; j++) {							
						segmentObjects[j] =(short)Resources.readShort();							
					}
				} else {					
					Resources.skip(segmentObjectCount << 1);
				}
                

    		}


    		trackImageParams = new int[7];
    		trackImageParams[0] = Resources.readByte();
    		trackImageParams[1] = Resources.readByte();
    		farLayerBaseY = Resources.readByte() + 30;
    		nearLayerBaseY = Resources.readByte() + 30;

    		farParallax = Resources.readByte();
    		nearParallax = Resources.readByte();
    		// colours are stored as three RGB bytes and made opaque
    		skyColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		horizonFillColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);				
    		wideRowFadeColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		wallFogColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		fogColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		fogStartDepth = Resources.readShort();

    		trackImageParams[2] = Resources.readByte();
    		trackImageParams[3] = Resources.readByte();

    		trackImageParams[4] = Resources.readShort(); 
    		trackImageParams[5] = Resources.readShort(); 
    		trackImageParams[6] = Resources.readShort(); 

    		wallColorEven =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8)  | (Resources.readByte() & 0xFF);
    		wallColorOdd = 0xFF000000| (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);   	

    		Resources.readByte(); 
    		Resources.readByte(); 
    		Resources.readByte();

    		roadHalfWidth = Resources.readShort();
    		comboCount = Resources.readShort(); 


    		leftSpeedLineColor =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		rightSpeedLineColor =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		// high nibble holds the count, low nibble a bit mask
    		byte temp=(byte)Resources.readByte();
    		laneCount=(byte)((temp & 112) >> 4);
    		laneMask= (byte)(temp & 15);

    		// laneCount must be non-zero. A zero divisor throws, and the empty catch then ends
    		// the load with the later fields unread. Example: roadHalfWidth 100 and laneCount 4
    		// give laneWidth 50 and firstLaneCenter 25 - 100 = -75, the centre of the first of four
    		// bands spanning -100..100.
    		laneWidth=(roadHalfWidth <<1)/laneCount;
    		firstLaneCenter= (laneWidth/2)- ((laneWidth* laneCount)/2);  
    		activeBitCount = 0;

    		// Counts the set bits among the low laneCount bits of laneMask. With laneMask
    		// 0b1011 and laneCount 3 the result is 2, because bit 3 lies outside the range.
    		for (int i=0;i<laneCount;i++) {
    			if (((laneMask >> i) & 0x01)==1) {
    				activeBitCount=activeBitCount+1;
    			}
    		}

    		
    		accentColor =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		tintColor =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		defaultIndex = Resources.readByte();
    		// 255 stands for no default and is stored as -1.
    		defaultIndex = (defaultIndex == 255) ? -1 : defaultIndex;

    		evenBandColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		lastVelocity = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		oddBandColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		lastProgram = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		backgroundColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		lastTick = Resources.readShort();
    		lastControl = Resources.readShort();
    		lastPressure = Resources.readShort();

    		evenGroundColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF ) << 8) | (Resources.readByte() & 0xFF);
    		oddGroundColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		roadsideOffset = Resources.readShort();
    		beatCount = Resources.readByte();
    		sceneryShade = Resources.readByte();
    		fireDelay = Resources.readByte();
    		sceneryCount =  Resources.readByte();

    		// Unlike the sections below, a zero count here clears these arrays to null.
    		if (sceneryCount  != 0) {
    			sceneryColors = new int[sceneryCount];
    			sceneryWidths = new short[sceneryCount];
    			extraB = new short[sceneryCount];  

    			for (int i = 0; i < sceneryCount; i++) {
    				sceneryColors[i] = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    				sceneryWidths[i] = (short)Resources.readShort();
    				extraB[i] = (short)Resources.readShort();
    			}
    		} else {
    			sceneryColors = null;
    			sceneryWidths = null;
    			extraB = null;
    		}


    		int vertexCount = Resources.readShort();      

    		// When the count is zero, the edge, face, seed and weight arrays are not replaced and
    		// keep whatever an earlier load left. The same holds for the group, line and point
    		// sections below.
    		if (vertexCount > 0) {

    			sceneryHeights = new int[vertexCount];
    			weights = new int[vertexCount];
    			scenerySpriteFrames = new short[vertexCount][];
    			sceneryLinkedSprites = new short[vertexCount][];          

    			for (int i = 0; i < vertexCount; i++) {
    				// 255 marks an unused index
    				int b1 = Resources.readByte();
    				int vertexIndex = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int edgeEnd = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int faceStart = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int faceEnd = b1 == 255 ? -1 : b1;

    				// An edge needs both of its indices, and a face both of its first two.
    				// Otherwise the slot stays null, which prepareTiles checks before use.
    				if ((vertexIndex >= 0) && (edgeEnd >= 0)) {
    					
    					scenerySpriteFrames[i] = new short[2];
    					scenerySpriteFrames[i][0] = (short)vertexIndex;
    					scenerySpriteFrames[i][1] = (short)edgeEnd;
    					
    				}

    				if ((faceStart >= 0) && (faceEnd >= 0)) {
    					sceneryLinkedSprites[i] = new short[3];
    					sceneryLinkedSprites[i][0] = (short)faceStart;
    					sceneryLinkedSprites[i][1] = (short)faceEnd;
    					sceneryLinkedSprites[i][2] = 0;
    				}

    				sceneryHeights[i] = Resources.readShort();
    				weights[i] = Resources.readShort();
    			}
    		}


    		groupCount = Resources.readShort();    		
    		if (groupCount > 0) {
    			groupSizes = new byte[groupCount];
    			groupShapes = new short[groupCount][][];	                    
    			frameTable = new short[groupCount][];
    			for (int i = 0; i < groupCount; i++) {

    				int arraySize = Resources.readByte();


    				if (arraySize > 0) {

    					// A group size of 0 leaves frameTable[i] null. Otherwise it holds
    					// arraySize pairs, so a size of 3 gives 6 shorts.
    					frameTable[i] = new short[arraySize << 1];
    					for(int k = 0; k < frameTable[i].length;k++) {
    						frameTable[i][k] = (short)Resources.readShort();
    					}


    				}
    				// The size is stored as a signed byte, so a group must have fewer than 128
    				// shapes or the allocation below fails.
    				groupSizes[i] = (byte)Resources.readByte();
    				groupShapes[i] = new short[groupSizes[i]][];
    				for (int j = 0; j < groupSizes[i]; j++) {
    					// the first entry of each shape is its type
    					byte shapeType = (byte)Resources.readByte(); 
    					// Type 0 holds three byte fields, types 1 and 3 four shorts, and type 2
    					// six shorts. Any other type leaves the entry null and consumes only its
    					// type byte, so whatever data it carries is read as the next shape.
    					if (shapeType == 0) {
    						
    						groupShapes[i][j] = new short[4];
    						groupShapes[i][j][0] = (short)shapeType;
    						groupShapes[i][j][1] = (short)Resources.readByte();
    						groupShapes[i][j][2] = (short)Resources.readByte();
    						groupShapes[i][j][3] = (short)Resources.readByte();
    						
    						
    					} else if (shapeType == 1) {
    						
    						groupShapes[i][j] = new short[5];
    						groupShapes[i][j][0] = (short)shapeType;    						
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						
    					} else if (shapeType == 2) {
    						
    						groupShapes[i][j] = new short[7];
    						groupShapes[i][j][0] = (short)shapeType; 
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						groupShapes[i][j][5] = (short)Resources.readShort();
    						groupShapes[i][j][6] = (short)Resources.readShort();                            
    						
    						
    					} else if (shapeType == 3) {
    						
    						groupShapes[i][j] = new short[5];
    						groupShapes[i][j][0] = (short)shapeType;
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						
    					}
    				}
    			}
    		}



    		sideTypeCount = Resources.readShort();
    		if (sideTypeCount > 0) {
    			sideTypeWidths = new int[sideTypeCount];
    			sideTypeFlags = new byte[sideTypeCount];
    			sideTypeColors = new int[sideTypeCount][2];

    			for (int i = 0; i < sideTypeCount; i++) {

    				sideTypeWidths[i] = Resources.readShort();
    				sideTypeFlags[i] = (byte)Resources.readByte();

    				for (int j = 0; j < 2; j++) {
    					sideTypeColors[i][j] = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    				}
    			}

    		}


    		pointCount = Resources.readShort();
    		if (pointCount > 0) {
    			sceneryPointTypes = new byte[pointCount];
    			sceneryPointX = new short[pointCount];                

    			for (int i = 0; i < pointCount; i++) {
    				sceneryPointTypes[i] = (byte)Resources.readByte();
    				sceneryPointX[i] = (short)Resources.readShort();
    			}                                         
    		}


    		// Eight position pairs are reset on every load.
    		GameObject.positions = new int[8][];
    		for (int i = 0; i < 8; i++) {
    			GameObject.positions[i] = new int[2];
    		}

    		Resources.readByte();

    		// skip the entries that precede the selected wave
    		for (int i = 0; i < enemiesN; i++) {
    			// Each skipped entry is a short count followed by 5 bytes per item. segmentCount is
    			// only scratch here and gets its real value on the next read.
    			segmentCount = Resources.readShort();
    			Resources.skip(segmentCount * 5);
    		}

    		segmentCount = Resources.readShort();

    		segmentBends = new int[segmentCount];
    		segmentPitches = new int[segmentCount];
    		segmentLaneCuts = new byte[segmentCount];

    		for (int i = 0; i < segmentCount; i++) {

    			// two signed 5-bit segmentPitches and a 6-bit value packed into one short
    			int packedSegment = Resources.readShort();

    			int value = (packedSegment >> 11) & 0x1F;
    			value = value > 15 ? value - 32 : value;
    			// The scale is 2048/360 with truncation toward zero: 15 gives 30720/360 = 85, and
    			// -16 gives -32768/360 = -91.
    			segmentBends[i] = (value << 11) / 360; 

    			value = (packedSegment >> 6) & 0x1F;
    			value = value > 15 ? value - 32 : value;
    			segmentPitches[i] = (value  << 11) / 360;

    			segmentLaneCuts[i] = (byte)(packedSegment & 0x3F);
    		}
    		// One short is read for every entry, even when it goes unused, to keep the stream
    		// aligned. segmentObjects must hold at least segmentCount entries. It is only filled from
    		// the wave numbered seed, so a seed outside 0..wavesN-1 leaves the array from an
    		// earlier call.
    		for (int i = 0; i < segmentCount; i++) {
    			short shapeGroupIndex = (short)Resources.readShort();   
    			if (segmentObjects[i] == 0) {
    				segmentObjects[i] = shapeGroupIndex;	
    			}
    			shapeGroupIndex = segmentObjects[i];
    			// Entries whose top four bits equal 4 carry an 11-bit sceneryPointTypes index. That byte,
    			// read unsigned, picks an scenerySpriteFrames entry, which must not be null. In modes 4
    			// and 5 such entries are cleared unless the edge's second vertex is 1.
    			if ((shapeGroupIndex & 61440) == 16384) {                    
        			int edgeIndex = sceneryPointTypes[shapeGroupIndex & 2047] & 0xFF;
        			short edgeFrame = scenerySpriteFrames[edgeIndex][1];
        			if ((gameMode == MODE_STAKE_RACE) || (gameMode == MODE_KNOCKOUT)) {
        				if (edgeFrame != 1) {
        					segmentObjects[i] = 0;	
        				}
        			} 
        		} 
    		}
    		    		


    		segmentEdgeFlags = new byte[segmentCount];        		

    		for (int i = 0; i < segmentCount; i++) {
    			segmentEdgeFlags[i] = (byte) Resources.readByte();	                    	
    		} 

    		// Sized for slots 10 to vertexCount + 9, matching the i + 10 index used in
    		// prepareTiles.
    		spritePixels = new int[vertexCount + 10][];
    		spriteBounds = new byte[vertexCount + 10][];

    		// Modes 2, 3 and 5 run without the melody.
    		if ((gameMode == MODE_STAKE_RACE) || (gameMode == MODE_TIME_TRIAL) || (gameMode == MODE_PENALTY_TRIAL)) {
    			melodyOn = false;
    		} else {
    			melodyOn = true;
    		}


    		lastIndex = 0;

    		baseOffsetX = new int[4];
    		baseOffsetX[0] = 400;
    		baseOffsetX[1] = 400;
    		baseOffsetX[2] = 380;
    		baseOffsetX[3] = 370;

    		baseOffsetY = new int[4];
    		baseOffsetY[0] = 128;
    		baseOffsetY[1] = 128;
    		baseOffsetY[2] = 120;
    		baseOffsetY[3] = 115;

    		baseOffsetZ = new int[4];
    		baseOffsetZ[0] = 0;
    		baseOffsetZ[1] = 0;
    		baseOffsetZ[2] = 10;
    		baseOffsetZ[3] = 20; 

    	} catch (Exception e) {
    	} finally {
    		Resources.closePack();
    	}

    }

    /**
     * With startFlag set, builds a combined sprite in slot i + 10 for every edge, then frees the
     * source sprites. Without it, only marks the edge source and face target in spritesToLoad.
     */
    private static void prepareTiles(boolean startFlag) {
        for (int i = 0; i < scenerySpriteFrames.length; i++) {
            if (scenerySpriteFrames[i] != null) {
                short v1 = scenerySpriteFrames[i][0];
                short v2 = scenerySpriteFrames[i][1];

                if (startFlag) {
                    loadSprite(i + 10,  v1,  v2);
                } else {
                    spritesToLoad[v1] = true;
                }

                if ((sceneryLinkedSprites[i] != null) && (sceneryLinkedSprites[i][0] >= 0)) {
                    int targetIndex = sceneryLinkedSprites[i][0];
                    if (!startFlag) {
                        spritesToLoad[targetIndex] = true;
                    }
                }
            }
        }

        // Freeing happens in a second pass because several edges may share one source sprite.
        // Clearing it inside the first loop would leave later edges without their source.
        if (startFlag) {
            // release the source sprites once the combined ones are built
            for (int i = 0; i < scenerySpriteFrames.length; i++) {
                if (scenerySpriteFrames[i] != null) {
                    short v1 = scenerySpriteFrames[i][0];
                    sprites[v1] = null;
                }

                Sprite targetTiles;
                // A face target is finished with frame 0 only while its sprite still has frame
                // data. The target slot itself must be filled.
                if ((sceneryLinkedSprites[i] != null) && ((targetTiles = sprites[sceneryLinkedSprites[i][0]]).moduleData != null)) {
                    targetTiles.cacheModules(0, 0, -1, -1);
                    targetTiles.flush();
                }
            }
        }

        System.gc();
    }

    // mixes two opaque colours, ratio 256 giving color1 and 0 giving color2
    private static int blendColor(int color1, int color2, int ratio) {
        int mask = 16711680;
        int result = -16777216;

        // Ratios at or beyond the ends return the input unchanged, alpha included. Between them
        // the result is always opaque, since the input alpha bits are never read.
        if (ratio <= 0) {
            return color2;
        } else if (ratio >= 256) {
            return color1;
        } else {
            while (mask > 0) {
                // Operator precedence makes this ((c1*ratio + c2*(256-ratio)) >> 8) & mask. For
                // the red channel the sum can reach 0xFF000000 and turn negative, but the mask
                // drops the sign-extended bits. Example: red 0xFF against 0x00 at ratio 128 gives
                // 0xFF0000*128 >> 8 = 0x7F8000, masked to 0x7F0000.
                result |= (color1 & mask) * ratio + (color2 & mask) * (256 - ratio) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    /**
     * When isVisible is set, every frame is built before finishFrames. The local name hides the
     * static sprites cache.
     */
    private static Sprite loadSprite(int spriteEntry, boolean isVisible, int startIndex, int spritesCount) {

        Sprite sprites = new Sprite();

        sprites.load(Resources.readEntry(spriteEntry), 0, startIndex , spritesCount );

        if (isVisible) {
            for (int i = 0; i < sprites.paletteCount; i++) {
                sprites.cacheModules(i, startIndex , spritesCount, -1);
            }
            sprites.flush();
        }

        return sprites;
    }

    /**
     * The cache slot and the resource entry share one index.
     */
    private static void loadSpriteIntoCache(int index, boolean isVisible) {
        sprites[index] = loadSprite(index, isVisible, 0, -1);
    }

    // runs one loading step per call and returns true once loading is complete
    private static boolean loadMenuStep() {
    	System.gc();
        // loadingStep is the step number. Each call runs one case and then advances it, so numbers
        // without a case simply pass. Looping steps decrement it so the same step repeats on the
        // next call until loadingItem reaches its count.
        switch (loadingStep) {
            case 1:
                try {
                    Resources.openPack("/3" + StringTable.languageFiles[languageIndex]);
                    Resources.loadStrings(0);
                    Resources.closePack();
                } catch (Exception e) {
                	// A text loading failure is only printed, and the sequence continues.
                	System.out.println(""+e);

                }
                break;
            case 3:
                saveGame();

                // The 640x360 buffer is created once and reused by later loads.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
                    bufferGraphics = backgroundImage.getGraphics();
                }
                carPartMasks = new int[carCount][9];
                paintColors = new int[carCount][];
                carExtraSprites = new byte[carCount];
                baseStats = new short[carCount][6];

                previewUpgrades = new byte[9];
                previewStats = new int[5];
                objectLinks = new int[carCount];

                // "/6" stays open across the repeated step 4 and is closed once all carCount
                // records are read.
                Resources.openPack("/6");

                loadingItem = 0;
                break;
            case 4:
                if (loadingItem < carCount) {
                    loadCarRecord(loadingItem);
                    loadingStep--;
                    loadingItem++;
                } else {
                    Resources.closePack();
                }
                break;
            case 5:
                // "/4" stays open through steps 7 and 8, which read sprites from it. Step 6 does
                // not use it.
                Resources.openPack("/4");
                break;
            case 6:
                try {
                    // A failing image stops the rest of this block and leaves the later images
                    // null. The title is drawn only if it loaded.
                    if (titleImage == null) {
                        titleImage = Image.createImage("/splash_png");
                    }

                    if (iconImage == null) {
                        iconImage = Image.createImage("/IgpNew");
                    }

                    if (boost0Image == null) {
                        boost0Image = Image.createImage("/boost0");
                    }

                    if (boost1Image == null) {
                        boost1Image = Image.createImage("/boost1");
                    }

                    if (brake0Image == null) {
                        brake0Image = Image.createImage("/brake0");
                    }

                    if (brake1Image == null) {
                        brake1Image = Image.createImage("/brake1");
                    }
                } catch (Exception e) {
                }

                saveGraphics();
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 0, 0, 0);
                }

                restoreGraphics();
                System.gc();
                break;
            case 7:
                progressSprite = loadSprite(26, false, 0, -1);
                progressSprite.cacheModules(0, 0, -1, -1);
                progressSprite.flush();
                break;
            case 8:
                bannerSprites = new Sprite[6];

                for (int i = 0; i < 6; i++) {
                    bannerSprites[i] = loadSprite(i + 27, false, 0, -1);
                }

                Resources.closePack();
                break;
            case 9:
                // "/5" stays open for steps 10 to 25 and is closed after the last sprite in step
                // 25.
                Resources.openPack("/5");
                break;
            case 10:
                fonts[0] = null;
                System.gc();
                loadFont(0, 0);
                break;
            case 12:
                // The slot is freed and collected before loadFont, which lowers peak memory.
                // loadFont must fill fonts[1] again, since frames are built on it right after.
                fonts[1] = null;
                System.gc();
                loadFont(1, 1);
                fonts[1].cacheModules(1, 0, -1, -1);
                fonts[1].cacheModules(0, 0, -1, -1);
                fonts[1].cacheModules(2, 0, -1, -1);
                fonts[1].flush();
                break;
            case 13:
                loadFont(2, 2);
                break;
            case 14:
                loadingItem = 0;
                sprites[8] = loadSprite(8, false, 16, 31);
                sprites[47] = loadSprite(47, false, 0, 16);
                break;
            case 16:
                if (loadingItem < carCount) {
                    // -1 marks a car record with no sprite.
                    if (carExtraSprites[loadingItem] != -1) {
                        loadSpriteIntoCache(carExtraSprites[loadingItem], false);
                    }

                    loadingStep--;
                    loadingItem++;
                } else {
                    loadingItem = 0;
                }
                break;
            case 17:
                if (loadingItem < GameData.extraSpriteCount) {
                    loadSpriteIntoCache(30 + loadingItem, false);
                    loadingItem++;
                    loadingStep--;
                } else {
                    loadingItem = 0;
                }
                break;
            case 18:
                loadSpriteIntoCache(33, true);
                break;
            case 19:
                loadSpriteIntoCache(34, true);
                break;
            case 20:
                loadSpriteIntoCache(35, true);
                loadSpriteIntoCache(36, false);
                break;
            case 21:
                if (loadingItem < carCount) {
                    loadSpriteIntoCache(carTable[loadingItem][2], false);
                    loadingItem++;
                    loadingStep--;
                } else {
                    // After the last car sprite, settings[0] selects the equippedUpgrades row whose
                    // first byte is passed on.
                    byte x = settings[0];
                    byte y = equippedUpgrades[x][0];
                    loadCarPaint(x, y);
                    loadingItem = 0;
                }
                break;
            case 22:
                loadSpriteIntoCache(48, true);
                break;
            case 23:
                loadSpriteIntoCache(49, false);
                loadSpriteIntoCache(50, true);
                break;
            case 24:
                loadSpriteIntoCache(51, false);
                break;
            case 25:
                loadSpriteIntoCache(52, true);
                Resources.closePack();
                break;
            case 31:
                Resources.openPack("/1");
                loadUpgradeTable(4);
                byte largest = 0;

                for (int i = 0; i < 9; i++) {
                    if (largest < upgradeOptionCounts[i]) {
                        largest = upgradeOptionCounts[i];
                    }
                }

                // Both arrays get at least 9 slots and cover the largest of the first nine
                // upgradeOptionCounts values, carCount and trackCount.
                eligibleEvents = new byte[Math.max(Math.max(Math.max(largest, carCount), trackCount), 9)];
                choiceCount = 0;
                optionLabelWidths = new int[Math.max(Math.max(Math.max(largest, carCount), trackCount), 9)];
                Resources.closePack();
                break;
            case 32:
                eventTrackOutlines = new byte[trackCount][][];
                eventData = new int[trackCount][][];
                Resources.openPack("/2");

                for (int i = 0; i < trackCount; i++) {
                    Resources.seek(trackTable[i][0]);
                    int entryCount = Resources.readByte();
                    eventTrackOutlines[i] = new byte[entryCount][32];
                    eventData[i] = new int[entryCount][10];

                    for (int j = 0; j < entryCount; j++) {
                        eventData[i][j][0] = Resources.readByte();
                        eventData[i][j][6] = Resources.readShort();
                        eventData[i][j][7] = Resources.readShort();
                        eventData[i][j][8] = Resources.readShort();
                        eventData[i][j][1] = Resources.readByte();
                        eventData[i][j][9] = Resources.readByte();
                        eventData[i][j][2] = Resources.readByte();
                        eventData[i][j][3] = Resources.readShort();
                        eventData[i][j][4] = Resources.readByte();
                        eventData[i][j][5] = Resources.readByte();
                        // After the 32-byte block, the variable parts are skipped as in loadLevel:
                        // 5 bytes per counted item, then a short count of shorts.
                        Resources.readBytes(eventTrackOutlines[i][j], 0, 32);
                        Resources.skip(Resources.readByte() * 5);
                        Resources.skip(Resources.readShort() << 1);
                        // For types 2 and 3, fields 6 to 8 are scaled by 1000.
                        if (eventData[i][j][0] == MODE_PENALTY_TRIAL || eventData[i][j][0] == MODE_TIME_TRIAL) {
                            eventData[i][j][6] *= 1000;
                            eventData[i][j][7] *= 1000;
                            eventData[i][j][8] *= 1000;
                        }
                    }
                }

                Resources.closePack();
                break;
            case 33:
                Resources.openPack("/7");
                Resources.loadSound(0);
                Resources.loadSound(1);
                Resources.loadSound(7);
                Resources.closePack();
                break;
            case 34:
                if (nextScene == 35) {
                    Resources.playSound(1, 0, 1);
                } else {
                    Resources.playSound(0, 0, 1);
                }

                applyVolume();
                break;
            case 35:
                quickRaceTier = findThresholdIndex(money);
                break;
            case 37:
                updateRank();
                break;
            case 39:
                // Returns without advancing, so every later call also reports completion.
                return true;
            default:
                break;
        }

        loadingStep++;
        return false;
    }
    private static int[] equippedStatBonuses;
    static int bonusLimit;
    static int bonus2;
    static int cameraY;
    static int fullSizeDepthOffset;
    private static int[] roadTexturePixels;
    private static Image[] roadTextureImages;
    private static Image farBackground;
    private static Image nearBackground;
    private static Image[][] roadRowImages;
    private static short[] roadLaneWidths;
    static int[] slicePosZ;
    static int[] sliceDirY;
    static int[] sliceDirZ;
    static int[] sliceScale;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] rowDrawCounts;
    private static GameObject[][] rowDrawLists;
    private static short[] rowPlayerTrafficCounts;
    private static GameObject[][] rowPlayerTrafficLists;
    private static int playerSpriteSlot;
    private static int shakeDuration;
    private static int shakeTimeLeft;
    private static int shakeDirX;
    private static int shakeDirY;
    private static int shakeSign;
    private static int shakeStrength;
    private static int originX;
    private static int originY;
    private static int[][] scoreboardValues;

    /**
     * Drops the level caches, sounds 0, 1 and 7, and every sprite except the selected car's slot,
     * which stays loaded.
     */
    private static void unloadResources() {
        backgroundImage = null;
        bufferGraphics = null;
        byte extraIndex = settings[ 4 ] < 0 ?
            (byte)1 : settings[ 4 ];
        int slot = GameData.entries[
            extraIndex ][ 1 ];

        for( int i = 0; i < 54; i++ ) {
            if( i != slot ) {
                sprites[ i ] = null;
            }
        }

        Resources.stopSound( 0 );
        Resources.stopSound( 0 );
        Resources.freeSound( 0 );
        Resources.freeSound( 1 );
        Resources.freeSound( 7 );

        statPointRates = null;
        upgradeTabNames = null;
        upgradeTabIcons = null;
        upgradeOptionCounts = null;
        upgradeOptionNames = null;
        animFrames2 = null;
        upgradeOptionStats = null;
        previewStats = null;
        carPartMasks = null;
        previewUpgrades = null;
        eligibleEvents = null;
        eventTrackOutlines = null;
        eventData = null;
        objectLinks = null;
        releaseFont();
        Resources.releaseImages();
        if( bannerSprites != null ) {
            for( int i = 0; i < bannerSprites.length; i++ ) {
                // Each banner sprite is flushed before its reference is dropped.
                bannerSprites[ i ].flush();
                bannerSprites[ i ] = null;
            }
            bannerSprites = null;
        }
        versionText = null;
        progressSprite = null;
    }

    /**
     * Runs one step of the level loading sequence; returns true once all steps are done.
     */
    private static boolean loadRaceStep() {
        System.gc();
        // loadingStep is the step number and advances by one at the end of each call. A case that
        // decrements it runs again on the next call, and one that increments it skips the
        // following step. Steps 4 and 21 have no case and only advance. Step 28 returns true
        // without advancing, so later calls keep returning true until loadingStep is reset.
        switch( loadingStep ) {
            case 1:
                saveGame();
                // One flag per sprite slot (0..53, like sprites). Steps 11 to 13 mark the slots
                // that step 14 loads, and step 27 drops the array.
                spritesToLoad = new boolean[ 54 ];
                Resources.openPack( new StringBuffer().append( "/3" ).append( StringTable.languageFiles[ languageIndex ] ).toString() );
                Resources.loadStrings(1);
                scoreboardValues = new int[ 10 ][ 3 ];
            break;
            case 2:
                Resources.openPack( "/7" );
                // releaseAllResources frees sound 2 + settings[5] with the same expression, so
                // settings[5] must not change while the level is loaded.
                Resources.loadSound( 2 + settings[ 5 ] );
                Resources.loadSound( 5 );
                Resources.loadSound( 6 );
                Resources.loadSound( 7 );
                Resources.playSound( 2 + settings[ 5 ], 0, 1 );
                sliceSegments = new int[ 10 ];
                sliceX = new int[ 11 ];
                sliceDepths = new int[ 11 ];
                slicePosZ = new int[ 11 ];
                sliceDirX = new int[ 10 ];
                sliceDirY = new int[ 10 ];
                sliceDirZ = new int[ 10 ];
                sliceScale = new int[ 11 ];
                clipBottom = new int[ 10 ];
                clipLeft = new int[ 11 ];
                clipWidth = new int[ 11 ];
                rowDrawCounts = new short[ 10 ];
                rowDrawLists = new GameObject[ 10 ][ 10 ];
                rowPlayerTrafficCounts = new short[ 10 ];
                rowPlayerTrafficLists = new GameObject[ 10 ][ 10 ];
                sliceScreenX = new int[ 11 ];
                sliceScreenY = new int[ 11 ];
                sliceScreenWidth = new int[ 11 ];
            break;
            case 3:
                if( randomRace ) {
                    // A random race passes randomTrack with 0. Otherwise the entry at settings[1]
                    // is passed with settings[2].
                    loadLevel( trackTable[ randomTrack ][ 0 ], 0 );
                }
                else {
                    loadLevel ( trackTable[ settings[ 1 ] ][ 0 ], settings[ 2 ] );
                }
            break;
            case 5:
                Resources.openPack( "/4" );
                farBackground = Resources.loadImage( trackImageParams[ 0 ] );
                nearBackground = Resources.loadImage( trackImageParams[ 1 ] );
                roadTexturePixels = new int[ 1024 ];
                roadTextureImages = new Image[ 2 ];
                roadRowImages = new Image[ 2 ][ 125 ];
                loadingItem = 0;
            break;
            case 6:
                roadTextureImages[ loadingItem ] = Resources.loadImage( trackImageParams[ 2 + loadingItem ] );
                loadingItem++;
                // Runs twice, loading icon images 0 and 1. loadingItem returns to 0 for the passes
                // of step 7.
                if( loadingItem < 2 ) {
                    loadingStep--;
                }
                else {
                    loadingItem = 0;
                }
            break;
            case 7: {
                // Each pass builds every row for one icon image: slot 0 on the first call, slot 1
                // on the second.
                int slot = loadingItem++;
                readImagePixels( roadTextureImages[ slot ], roadTexturePixels, 0, 64, 0, 0, 64, 16 );
                roadTextureImages[ slot ] = null;
                System.gc();
                int[] source = roadTexturePixels;
                Image[] rows = roadRowImages[ slot ];
                int farColor = wideRowFadeColor;
                int nearColor = wallFogColor;
                int nearLimit = trackImageParams[ 5 ];
                int farLimit = trackImageParams[ 6 ];
                int depth = trackImageParams[ 4 ];
                int row = 0;
                // one row image per width: texture sampled mirrored around the centre, faded towards the edge colours
                for( int width = 22; width <= 518; width += 4 ) {
                    // Widths 22 to 518 in steps of 4 give exactly 125 rows, the second size of
                    // roadRowImages and of roadLaneWidths.
                    int blend = 0;
                    int fadeColor = 0;
                    if( width >= farLimit ) {
                        // Shift binds looser than subtraction, so this is (width - farLimit) * 256
                        // / (518 - farLimit). It is 0 at farLimit and 256 at the widest row; with
                        // farLimit 418, a width of 468 gives 128.
                        blend = ( width - farLimit << 8 ) / ( 518 - farLimit );
                        fadeColor = farColor;
                    }
                    else if( width <= nearLimit ) {
                        // Same ramp towards the narrow end: 0 at nearLimit, 256 at width 22.
                        // Widths between the two limits keep blend 0 and fadeColor 0.
                        blend = ( width - nearLimit << 8 ) / ( 22 - nearLimit );
                        fadeColor = nearColor;
                    }
                    // Picks one of the 16 texture rows from the width. With width 22 and depth 10:
                    // 256000 / 22 = 11636, then * 15 / 10 = 17454, and % 16 = 14.
                    int tileOffset = 256000 / width * 15 / depth % 16;
                    // scratchPixels is the scratch line for every row, so it must hold at least 518
                    // ints, the widest row.
                    int[] line = scratchPixels;
                    // 8.8 fixed-point step chosen so half a row walks one full 64-pixel texture
                    // row. Width 22 gives step 1489, and its 11 samples end at texel 63.
                    int step = 32768 / width;
                    for( int y = 0; y < 1; y++ ) {
                        int tileY = tileOffset + y;
                        while( tileY >= 16 ) {
                            tileY -= 16;
                        }
                        int pos = tileY * 64 << 8;
                        int lineStart = y * width;
                        for( int x = 0; x < width >> 1; x++ ) {
                            int color = source[ pos >> 8 ];
                            // The blend with the next texel is skipped on the last texel of a
                            // texture row, so it never reads into the following row. The low 8
                            // bits of pos are the blend weight.
                            if( ( ( pos >> 8 ) + 1 ) % 64 != 0 ) {
                                color = blendColor( source[ ( pos >> 8 ) + 1 ], color, pos & 0xff );
                            }
                            int faded = blendColor( fadeColor, color, blend );
                            line[ lineStart + x ] = faded;
                            line[ lineStart + ( width - x - 1 ) ] = faded;
                            pos += step;
                        }
                    }
                    rows[ row++ ] = Image.createRGBImage( scratchPixels, width, 1, false );
                }
                if( loadingItem < 2 ) {
                    loadingStep--;
                }
            break;
            }
            case 8:
                roadLaneWidths = new short[ 125 ];
                for( int i = 0; i < 125; i++ ) {
                    if( roadRowImages[ 0 ][ i ] != null ) {
                        // Row widths are divided by laneCount, which must be non-zero here.
                        roadLaneWidths[ i ] = (short)( roadRowImages[ 0 ][ i ].getWidth() / laneCount );
                    }
                }
                // The texture and offset data are needed only up to this step.
                trackImageParams = null;
                roadTexturePixels = null;
                System.gc();
            break;
            case 9:
                Resources.closePack();
            break;
            case 10:
                prepareTiles( false );
            break;
            case 11:
                spritesToLoad[ 5 ] = true;
                spritesToLoad[ 7 ] = true;
                spritesToLoad[ 6 ] = true;
            break;
            case 12:
                spritesToLoad[ 26 ] = true;
                spritesToLoad[ 50 ] = true;
                spritesToLoad[ 28 ] = true;
                spritesToLoad[ 53 ] = true;
            break;
            case 13:
                player = new GameObject( 0 );
                playerSpriteSlot = loadCarData( carTable[ settings[ 0 ] ][ 0 ], player );
                spritesToLoad[ playerSpriteSlot ] = true;
                if( !player.selfContained ) {
                    spritesToLoad[ 8 ] = true;
                    spritesToLoad[ 47 ] = true;
                }
                trafficCars = new GameObject[ 2 ];
                for( int i2 = 0; i2 < 2; i2++ ) {
                    trafficCars[ i2 ] = new GameObject( 4 );
                }
                // Modes 2 and 3 create no chaser, rival, pursuer or escort car. Every later step
                // that touches them checks the same two modes first.
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    spritesToLoad[ 4 ] = true;
                    chaserCar = new GameObject( 2 );
                    chaserCar.stats = new short[ 12 ];
                    chaserCar.stats[ 6 ] = 40;
                    chaserCar.stats[ 9 ] = 100;
                }
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    rival = new GameObject( 1 );
                    rival.copyFrom( player );
                    // The rival starts as a copy of the player with stats[9] halved.
                    rival.stats[ 9 ] /= 2;
                }
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    pursuer = new GameObject( 3 );
                    loadCarData( 10, pursuer );
                    pursuer.stats[ 9 ] /= 2;
                    spritesToLoad[ 9 ] = true;
                }
                nitroBonus = new GameObject( 5 );
                spritesToLoad[ 3 ] = true;
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    escortCar = new GameObject( 6 );
                    escortCar.stats = new short[ 12 ];
                    escortCar.stats[ 6 ] = 200;
                    escortCar.stats[ 9 ] = 200;
                    spritesToLoad[ 21 ] = true;
                }
                System.gc();
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    spritesToLoad[ 21 ] = true;
                }
                spritesToLoad[ 2 ] = true;
                loadingItem = 0;
                Resources.openPack( "/5" );
            break;
            case 14:
                // Loads one marked sprite per call from pack "/5", which is opened at the end of
                // step 13. After the last one the pack is closed and loadingItem reset.
                while( ( loadingItem < 54 ) && !spritesToLoad[ loadingItem ] ) {
                    loadingItem++;
                }
                if( loadingItem < 54 ) {
                    loadSpriteIntoCache( loadingItem, false );
                    loadingItem++;
                    loadingStep--;
                }
                else {
                    loadingItem = 0;
                    Resources.closePack();
                }
            break;
            case 15:
                for( int i = 0; i < sprites[ 6 ].paletteColours[ 0 ].length; i++ ) {
                    // Every pixel with non-zero alpha in frame 0 of sprite 6 takes
                    // tintColor. This happens before that sprite's frames are requested and flushed
                    // later in this step.
                    if( ( sprites[ 6 ].paletteColours[ 0 ][ i ] & 0xFF000000 ) != 0 ) {
                        sprites[ 6 ].paletteColours[ 0 ][ i ] = tintColor;
                    }
                }
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    sprites[ 9 ].cacheModules( 0, 0, -1, -1 );
                    sprites[ 9 ].flush();
                }
                sprites[ 5 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 5 ].flush();
                sprites[ 7 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 7 ].flush();
                sprites[ 6 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 6 ].flush();
            break;
            case 16: {
                sprites[ 3 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 3 ].flush();
                sprites[ 26 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 26 ].flush();
                sprites[ 50 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 50 ].flush();
                sprites[ 53 ].cacheModules( 0, 0, -1, -1 );
                sprites[ 53 ].flush();
                // Same car slot rule as the release methods: a negative settings[4] means car type
                // 1. That slot's sprite is the one kept when the others are released.
                byte carType = settings[ 4 ] < 0 ?
                    (byte)1 : settings[ 4 ];
                int slot = GameData.entries[ carType ][ 1 ];
                sprites[ slot ].cacheModules( 0, 0, -1, -1 );
                sprites[ slot ].flush();
            break;
            }
            case 17:
                fonts[ 2 ] = sprites[ 2 ];
                fonts[ 2 ].glyphIndex = glyphIndex;
                fonts[ 2 ].metrics = fontMetrics[ 2 ];
                fonts[ 2 ].cacheModules( 0, 0, -1, -1 );
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                    fonts[ 2 ].cacheModules( 1, 0, -1, -1 );
                    // Modes 2 and 3 request frames 1, 3 and 2 of font 2; other modes request only
                    // frame 1.
                    fonts[ 2 ].cacheModules( 3, 0, -1, -1 );
                    fonts[ 2 ].cacheModules( 2, 0, -1, -1 );
                }
                else {
                    fonts[ 2 ].cacheModules( 1, 0, -1, -1 );
                }
                fonts[ 2 ].flush();
                raceHudSprite = sprites[ 26 ];
                // Frames 17..19 of the same sprite are the result medals.
                medalSprite = raceHudSprite;
                GameObject.playerSprite = sprites[ playerSpriteSlot ];
                GameObject.pursuerSprite = sprites[ 9 ];
                GameObject.effectSprite = sprites[ 5 ];
                GameObject.overlaySprite = sprites[ 7 ];
                GameObject.nitroBonusSprite = sprites[ 3 ];
            break;
            case 18:
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    int choice = Resources.random( 0, player.variantCount );
                    // When the pick equals the banked value it moves on to the next variant,
                    // wrapping at variantCount.
                    if( choice == equippedUpgrades[ settings[ 0 ] ][ 0 ] ) {
                        choice = ( choice + 1 ) % player.variantCount;
                    }
                    sprites[ playerSpriteSlot ].selectPalette( choice );
                    int slot0Frame = sprites[ playerSpriteSlot ].getFrame( 2, 0 );
                    loadSprite( 0, playerSpriteSlot, slot0Frame );
                    int slot1Frame = sprites[ playerSpriteSlot ].getFrame( 1, 0 );
                    if( player.selfContained ) {
                        loadSprite( 1, playerSpriteSlot, slot1Frame );
                    }
                    else {
                        // merge the separate parts sprite and the body sprite into one image in slot 1
                        loadSprite( 1, 8, sprites[ 8 ].getFrame( player.stats[ 10 ], 0 ) );
                        int[] pixels = spritePixels[ 1 ];
                        byte width = spriteBounds[ 1 ][ 0 ];
                        byte height = spriteBounds[ 1 ][ 1 ];
                        byte offsetX = spriteBounds[ 1 ][ 2 ];
                        byte offsetY = spriteBounds[ 1 ][ 3 ];
                        // Only the locals keep the first result; slot 1 is cleared and collected
                        // before the body load reuses it.
                        spritePixels[ 1 ] = null;
                        spriteBounds[ 1 ] = null;
                        System.gc();
                        loadSprite( 1, playerSpriteSlot, slot1Frame );
                        int[] px = spritePixels[ 1 ];
                        byte w = spriteBounds[ 1 ][ 0 ];
                        byte h = spriteBounds[ 1 ][ 1 ];
                        byte ox = spriteBounds[ 1 ][ 2 ];
                        byte oy = spriteBounds[ 1 ][ 3 ];
                        spritePixels[ 1 ] = null;
                        spriteBounds[ 1 ] = null;
                        System.gc();
                        // The parts image sits at its own offset shifted by the body's offset, and
                        // the merged box is the union of both rectangles. For example, ox -10, w
                        // 20, offsetX 5 and width 8 give x1 -5, minX -10 and pw 20.
                        int x1 = offsetX + ox;
                        int y1 = offsetY + oy;
                        int minX = Math.min( ox, x1 );
                        int minY = Math.min( oy, y1 );
                        int pw = Math.max( ox + w, x1 + width ) - minX;
                        int ph = Math.max( oy + h, y1 + height ) - minY;
                        int[] p = new int[ pw * ph ];
                        // Parts rows are copied whole, transparent pixels included. Only opaque
                        // body pixels are then written over them, so the body wins wherever the
                        // two overlap.
                        for( int y = 0; y < height; y++ ) {
                            System.arraycopy( pixels, y * width, p, ( y1 - minY + y ) * pw + ( x1 - minX ), width );
                        }
                        for( int y = 0; y < h; y++ ) {
                            for( int x2 = 0; x2 < w; x2++ ) {
                                if( ( px[ y * w + x2 ] & 0xFF000000 ) != 0 ) {
                                    p[ ( oy - minY + y ) * pw + ( ox - minX + x2 ) ] = px[ y * w + x2 ];
                                }
                            }
                        }
                        spritePixels[ 1 ] = p;
                        spriteBounds[ 1 ] = new byte[ 4 ];
                        // Bounds are stored as bytes, so the merged size and offsets have to fit
                        // in -128..127.
                        spriteBounds[ 1 ][ 0 ] = (byte)pw;
                        spriteBounds[ 1 ][ 1 ] = (byte)ph;
                        spriteBounds[ 1 ][ 2 ] = (byte)minX;
                        spriteBounds[ 1 ][ 3 ] = (byte)minY;
                    }
                }
                // A self-contained player has no parts sprite, so the extra increment skips step
                // 19. Otherwise loadingItem is reset for that step's two passes.
                if( player.selfContained ) {
                    loadingStep++;
                }
                else {
                    loadingItem = 0;
                }
            break;
            case 19: {
                Sprite list = sprites[ 8 ];
                byte palette = equippedUpgrades[ settings[ 0 ] ][ 1 ];
                short key;
                // Two passes: the first requests the modules of stats[10], the second those of
                // stats[11], all in the banked palette.
                if( loadingItem == 0 ) {
                    key = player.stats[ 10 ];
                }
                else {
                    key = player.stats[ 11 ];
                }
                for( int i = 0; i < list.getFrameCount( key ); i++ ) {
                    int rowKey = list.getFrame( key, i );
                    for( int col = 0; col < list.getModuleCount( rowKey ); col++ ) {
                        int cell = list.getModule( rowKey, col );
                        list.cacheModules( palette, cell, cell, -1 );
                    }
                }
                loadingItem++;
                if( loadingItem < 2 ) {
                    loadingStep--;
                }
                else {
                    // Only after both passes is the sprite flushed and handed to
                    // GameObject.partsSprite. The sprites[8] slot is then cleared, since
                    // GameObject holds the reference.
                    list.flush();
                    list.currentPalette = palette;
                    GameObject.partsSprite = list;
                    sprites[ 8 ] = null;
                }
            break;
            }
            case 20: {
                Sprite slot = sprites[ playerSpriteSlot ];
                // The same equippedUpgrades entry that step 18 steers the random variant away from.
                byte palette = equippedUpgrades[ settings[ 0 ] ][ 0 ];
                slot.currentPalette = palette;
                slot.cacheModules( palette, 0, -1, -1 );
                slot.flush();
            break;
            }
            case 22:
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    loadSprite( 3, 4, 2 );
                    loadSprite( 2, 4, 1 );
                    // Slots 3 and 2 have been loaded from sprite 4, so its slot is released.
                    sprites[ 4 ] = null;
                }
                System.gc();
            break;
            case 23:
                loadSprite( 5, 6, 1 );
                prepareTiles( true );
            break;
            case 24:
                if( ( gameMode == MODE_TIME_TRIAL ) || ( gameMode == MODE_PENALTY_TRIAL ) ) {
                }
                else {
                    Sprite stage = sprites[ 21 ];
                    stage.cacheModules( 0, 0, -1, -1 );
                    stage.flush();
                    loadSprite( 4, 21, 0 );
                    for( int j2 = 0; j2 < stage.moduleCount; j2++ ) {
                        // Images 3 and 4 of the stage sprite are kept; the rest are released once
                        // slot 4 has been loaded from it.
                        if( ( j2 < 3 ) || ( j2 > 4 ) ) {
                            stage.moduleImages[ stage.currentPalette ][ j2 ] = null;
                        }
                    }
                }
            break;
            case 25:
                loadSprite( 7, 26, 19 );
                loadSprite( 8, 26, 18 );
                loadSprite( 9, 26, 17 );
                applyStatsTo( player, equippedStatBonuses );
            break;
            case 26:
                bannerGraphics = ( flashImage = Image.createImage( 230, 27 ) ).getGraphics();
                pointsPopupLevel = new int[ 1 ];
                pointsPopupTimer = new int[ 1 ];
                pointsPopupDoubled = new boolean[ 1 ];
                resetLevel();
            break;
            case 27:
                spritesToLoad = null;
            break;
            case 28:
            return true;
            default:
            break;
        }
        loadingStep++;
        return false;
    }

    /**
     * Releases what loadRaceStep allocated. Sound 2 + settings[5] must match the one loaded in step 2,
     * and only the car slot sprite survives, as in unloadResources.
     */
    private static void releaseAllResources() {
        trackImageParams = null;
        Resources.stopSound( 0 );
        Resources.stopSound( 0 );
        Resources.freeSound( 2 + settings[ 5 ] );
        Resources.freeSound( 5 );
        Resources.freeSound( 6 );
        Resources.freeSound( 7 );
        sliceSegments = null;
        sliceX = null;
        sliceDepths = null;
        slicePosZ = null;
        sliceDirX = null;
        sliceDirY = null;
        sliceDirZ = null;
        sliceScale = null;
        clipBottom = null;
        clipLeft = null;
        clipWidth = null;
        rowDrawCounts = null;
        rowPlayerTrafficCounts = null;
        if( rowDrawLists != null ) {
            for( int i = 0; i < rowDrawLists.length; i++ ) {
                rowDrawLists[ i ] = null;
            }
            rowDrawLists = null;
        }
        if( rowPlayerTrafficLists != null ) {
            for( int i = 0; i < rowPlayerTrafficLists.length; i++ ) {
                rowPlayerTrafficLists[ i ] = null;
            }
            rowPlayerTrafficLists = null;
        }
        sliceScreenX = null;
        sliceScreenY = null;
        sliceScreenWidth = null;
        farBackground = null;
        nearBackground = null;
        segmentBends = null;
        segmentPitches = null;
        segmentLaneCuts = null;
        sceneryColors = null;
        sceneryWidths = null;
        extraB = null;
        sceneryHeights = null;
        weights = null;
        roadLaneWidths = null;
        if( scenerySpriteFrames != null ) {
            for( int i = 0; i < scenerySpriteFrames.length; i++ ) {
                scenerySpriteFrames[ i ] = null;
            }
            scenerySpriteFrames = null;
        }
        if( sceneryLinkedSprites != null ) {
            for( int i = 0; i < sceneryLinkedSprites.length; i++ ) {
                sceneryLinkedSprites[ i ] = null;
            }
            sceneryLinkedSprites = null;
        }
        sceneryPointTypes = null;
        sceneryPointX = null;
        segmentObjects = null;
        segmentEdgeFlags = null;
        if( roadRowImages != null ) {
            for( int i = 0; i < roadRowImages.length; i++ ) {
                if( roadRowImages[ i ] != null ) {
                    for( int inner = 0; inner < roadRowImages[ i ].length; inner++ ) {
                        roadRowImages[ i ][ inner ] = null;
                    }
                }
                roadRowImages[ i ] = null;
            }
            roadRowImages = null;
        }
        groupSizes = null;
        frameTable = null;
        if( groupShapes != null ) {
            for( int i = 0; i < groupShapes.length; i++ ) {
                if( groupShapes[ i ] != null ) {
                    for( int inner = 0; inner < groupShapes[ i ].length; inner++ ) {
                        groupShapes[ i ][ inner ] = null;
                    }
                    groupShapes[ i ] = null;
                }
            }
            groupShapes = null;
        }
        baseOffsetX = null;
        baseOffsetY = null;
        baseOffsetZ = null;
        GameObject.playerSprite = null;
        GameObject.partsSprite = null;
        GameObject.pursuerSprite = null;
        GameObject.effectSprite = null;
        GameObject.overlaySprite = null;
        GameObject.nitroBonusSprite = null;
        raceHudSprite = null;
        if( player != null ) {
            player.dispose();
            player = null;
        }
        if( escortCar != null ) {
            escortCar.dispose();
            escortCar = null;
        }
        if( nitroBonus != null ) {
            nitroBonus.dispose();
            nitroBonus = null;
        }
        if( pursuer != null ) {
            pursuer.dispose();
            pursuer = null;
        }
        if( chaserCar != null ) {
            chaserCar.dispose();
            chaserCar = null;
        }
        if( rival != null ) {
            rival.dispose();
            rival = null;
        }
        if( trafficCars != null ) {
            for( int i = 0; i < trafficCars.length; i++ ) {
                if( trafficCars[ i ] != null ) {
                    trafficCars[ i ].dispose();
                    trafficCars[ i ] = null;
                }
            }
            trafficCars = null;
        }
        if( GameObject.instances != null ) {
            for( int i = 0; i < GameObject.instances.length; i++ ) {
                GameObject.instances[ i ] = null;
            }
            GameObject.instances = null;
        }
        pointsPopupLevel = null;
        pointsPopupTimer = null;
        pointsPopupDoubled = null;
        if( spriteBounds != null ) {
            for( int i = 0; i < spriteBounds.length; i++ ) {
                spriteBounds[ i ] = null;
            }
            spriteBounds = null;
        }
        if( spritePixels != null ) {
            for( int i = 0; i < spritePixels.length; i++ ) {
                spritePixels[ i ] = null;
            }
            spritePixels = null;
        }
        flashImage = null;
        bannerGraphics = null;
        GameObject.sharedBuffer = null;
        GameObject.sharedImage = null;
        Resources.releaseImages();
        byte carType = settings[ 4 ] < 0 ?
            (byte)1 : settings[ 4 ];
        int slot = GameData.entries[ carType ][ 1 ];
        for( int i = 0; i < 54; i++ ) {
            if( i != slot ) {
                sprites[ i ] = null;
            }
        }
        sideTypeWidths = null;
        sideTypeFlags = null;
        sideTypeColors = null;
        GameObject.sharedTable = null;
        releaseFont();
        System.gc();
    }

    static void startScreenShake( int newShakeDuration, int newShakeDirX, int newShakeDirY, int newShakeStrength ) {
        // A new request replaces the pending one only when none is pending (shakeTimeLeft at or
        // below 0) or its dy is at least the pending one's.
        if( ( shakeTimeLeft <= 0 ) || ( shakeStrength <= newShakeStrength ) ) {
            shakeDuration = newShakeDuration;
            shakeDirX = newShakeDirX;
            shakeDirY = newShakeDirY;
            shakeStrength = newShakeStrength;
            shakeSign = 1;
            shakeTimeLeft = newShakeDuration;
        }
    }

    private static void resetViewport() {
        // Clears any pending request and returns the origin to 0, 0.
        shakeTimeLeft = 0;
        translateOrigin( 0, 0 );
    }

    private static void translateOrigin( int x, int y ) {
        // translate() in MIDP adds to the current translation, so only the change from the stored
        // origin is applied. originX and originY always hold the absolute origin: moving from
        // (10, 0) to (4, 6) translates by (-6, 6).
        graphics.translate( x - originX, y - originY );
        originX = x;
        originY = y;
    }

    private static void setDefaultClip() {
        // Playfield clip: 640 wide, covering rows 52 to 359.
        setClipRegion( 0, 52, 640, 308 );
    }

    private static void setClipRegion( int x, int y, int w, int h ) {
        // setClip works in translated coordinates, so the stored origin is subtracted to keep x
        // and y in screen coordinates whatever translation is active.
        graphics.setClip( x - originX, y - originY, w, h );
    }
	static boolean active;
	private static int messageValue;
	private static int gaugeDisplay;
	private static int gaugeMax;
	private static int gaugeTarget;
	private static int drawnMax;
	private static int drawnTarget;
	private static int dialNeedleAngle;
	private static int drawnNeedleAngle;
	private static int messageLines;
	static int gameState;
	private static int shownTakedownCount;
	private static boolean isMenuOpen;
	static int stageIndex;
	static int rank;
	static int raceTime;
	private static String bonusText;
	private static int bonusTextTicks;
	private static int gaugeFillTime;
	private static int centreIconTicks;
	static boolean isGameOver;
	static int totalLaps;
	private static Image turnLeft0;
	private static Image turnLeft1Image;
	private static Image turnRight0;
	private static Image turnRight1Image;
	private static long turnArrowsLoadTime;
	private static long turnArrowsCheckTime;
	private static boolean loadTurnArrows;
	private static boolean keyDown;
	private static boolean resultsAdjusted;
	private static boolean bottomLeftHeld;
	private static boolean bottomRightHeld;
	private static boolean rightHeld;
	private static boolean leftHeld;
	private static boolean backActive;

	private static void renderForeground() {
		try {
			translateOrigin(0, 0);

			// start animation
			if (gaugeFillTime < 3276 && settings[4] == 0) {
				if (gaugeDisplay < gaugeMax) {
					fonts[2].selectPalette(0);
					drawWrappedText(wrapTextString(Resources.getString(98), 2, 560), 2, 320, 180, 17);
				}
				// Over the intro window of 3276 ticks this sprite's x moves from 540 to 639; at
				// tickCount 1638 it is 590.
				int introX = 540 + 100 * gaugeFillTime / 3276;
				sprites[GameData.entries[0][1]].drawFrame(graphics, 0, introX, 360, 0);
			}
			if (centreIconTicks > 0) {
				raceHudSprite.drawFrame(graphics, 20, 320, 180, 0);
			}
			// game over
			if (isGameOver) {
				int topBarH = 0;
				int bottomBarH = 0;
				int logoStripY = 0;
				// The game-over sequence runs on flyGauge, counting up as isGameOverCountDown
				// falls: 0–2048 opens the bars, 2048–3686 extends the line and wipe, and after
				// that the sprite animation loops.
				int flyGauge = 14336 - countdown;
				setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (flyGauge < 2048) {
					// open
					topBarH = flyGauge * 52 / 2048;
					bottomBarH = flyGauge * 35 / 2048;
					logoStripY = 0;
				} else {
					topBarH = 52;
					bottomBarH = 35;
					if (flyGauge < 3686) {
						// The line grows over 1638 steps, so at flyGauge 2867 it reaches
						// 569*819/1638 = 284.
						logoStripY = 569 * (flyGauge - 2048) / 1638;
					} else {
						logoStripY = 569;
					}
				}
				byte carType;
				if ((carType = settings[4]) == 1) {
					fonts[2].selectPalette(0);
					drawWrappedText(wrapTextString(Resources.getString(99), 2, 560), 2, 320, 60, 17);
					sprites[GameData.entries[carType][1]].drawFrame(graphics, 0, -20, 360, 0);
				}
				//   ------------------------top bar----------------------------
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, topBarH);

				//   ------------------------bottom bar----------------------------
				graphics.fillRect(0, 360 - bottomBarH, 640, 360);
				// The sprite and title are offset by topBarH-52, so they slide in together with
				// the top bar.
				sprites[28].drawFrame(graphics, 0, 0, topBarH - 52, 0);

				// --- line
				graphics.setColor(7704471);
				graphics.drawLine(640, 20, 640 - logoStripY, 20);
				fonts[0].selectPalette(0);
				drawTextAt(74, 0, 320, 26 - (52 - topBarH), 17);
				if (screenId != 43) {
					fonts[2].selectPalette(0);
					drawTextAt(76, 2, 320, 336 + (35 - bottomBarH), 3);
				}
				if (flyGauge > 2048) {
					if (flyGauge < 3686) {
						GameObject.drawWipe(sprites[28], 0, 0, 325, flyGauge - 2048, 3686);
					} else {
						int length = sprites[28].getFrameCount(1);
						sprites[28].drawAnimationFrame(graphics, 1, animFrame % length, 0, 325, 0);
					}
				}
			} else if (isMenuOpen) {
				setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				byte[] tutorial = Resources.getTextBytes(messageId);

				graphics.setColor(0);
				fillClipped(0, 0, 640, 52);
				fillClipped(0, 336, 640, 24);
				if (tutorial != null && screenId != 43) {
					drawText(wrapTextBytes(tutorial, 2, 630), 2, 320, 340, 17);
				}
				drawnTarget = 4096;
				drawnMax = 0;
			} else {
				// blinkMask rotates through bits 0–5, one per frame. Bit 0x40 is always added, so
				// every check below against a mask that contains 0x40 passes on every frame.
				int blinkMask = 1 << frameCounter % 6;
				setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// Resetting these every frame makes drawGauge repaint unless gaugeTarget is 4096
				// and gaugeMax is 0.
				drawnTarget = 4096;
				drawnMax = 0;
				int visibleMask = blinkMask | 0x40;
				graphics.setColor(skyColor);
				fillClipped(0, 0, 640, 52);
				graphics.setColor(horizonFillColor);
				fillClipped(0, 360, 640, 0);
				if (gameMode == 0 || gameMode == 1) {
					fonts[2].currentPalette = 0;
					fonts[2].drawFrame(graphics, 134, 245, 10, 0);
				}
				// A touch in the top-left 64x64 box latches backPressed; nothing in this method
				// clears it.
				if (isPressedIn(0, 0, 64, 64))
					backActive = true;

				if (!backActive)
					sprites[50].drawFrame(graphics, 12, 12, 13, 0);
				if (backActive)
					sprites[50].drawFrame(graphics, 13, 12, 13, 0);

				// paint arrows
				if (boost1Image != null && !bottomLeftHeld)
					graphics.drawImage(boost1Image, 140, 305, 0);
				if (boost0Image != null && bottomLeftHeld)
					graphics.drawImage(boost0Image, 140, 305, 0);
				if (brake1Image != null && !bottomRightHeld)
					graphics.drawImage(brake1Image, 462, 305, 0);
				if (brake0Image != null && bottomRightHeld)
					graphics.drawImage(brake0Image, 462, 305, 0);
				// The turn arrows are drawn on only 4 of every 16 frames, which makes them flash.
				if (frameCounter % 16 < 4) {
					if (turnLeft1Image != null && !leftHeld)
						graphics.drawImage(turnLeft1Image, 20, 194, 0);
					if (turnLeft0 != null && leftHeld)
						graphics.drawImage(turnLeft0, 20, 194, 0);
					if (turnRight1Image != null && !rightHeld)
						graphics.drawImage(turnRight1Image, 562, 194, 0);
					if (turnRight0 != null && rightHeld)
						graphics.drawImage(turnRight0, 562, 194, 0);
				}
				// The turn images are loaded only when requested, and loading starts a 10 s timer.
				// A failed load leaves that image null.
				if (loadTurnArrows) {
					try {
						if (turnLeft0 == null)
							turnLeft0 = Image.createImage("/turnLeft0");
						if (turnLeft1Image == null)
							turnLeft1Image = Image.createImage("/turnLeft1");
						if (turnRight0 == null)
							turnRight0 = Image.createImage("/turnRight0");
						if (turnRight1Image == null)
							turnRight1Image = Image.createImage("/turnRight1");
					} catch (Exception e) {}

					turnArrowsLoadTime = System.currentTimeMillis();
					loadTurnArrows = false;
				}
				// After 10000 ms, and only once a key has been down, the turn images are released.
				// They are reloaded the next time loadTurnArrows is set.
				if ((turnArrowsCheckTime = System.currentTimeMillis()) - turnArrowsLoadTime >= 10000L && keyDown) {
					turnLeft0 = null;
					turnLeft1Image = null;
					turnRight0 = null;
					turnRight1Image = null;
					keyDown = false;
				}
				// mark the top bar parts to redraw
				if (gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL) {
					hudRedrawFlags |= 0x100f8;
				} else {
					hudRedrawFlags |= 0x138c8;
				}
				if (gameMode != MODE_KNOCKOUT && gameMode != MODE_STAKE_RACE && gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL) {
					hudRedrawFlags |= 4;
				}
				if (messageTimer > 0 && gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL) {
					hudRedrawFlags |= 1;
				}

				if ((hudRedrawFlags & 0x10) != 0) {
					fonts[2].currentPalette = 0;
					drawStringAt("/", 2, 128, 1, 17);
				}

				fonts[2].currentPalette = 0;
				int labelX;
				int lapX;
				if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
					labelX = 165;
					lapX = 180;
				} else {
					labelX = 83;
					lapX = 100;
				}
				drawTextAt(27, 2, labelX, 1, 20);
				drawStringAt("/" + totalLaps, 2, lapX, 20, 20);

				if (hudRedrawFlags != 0) {
					graphics.setColor(skyColor);
					if ((visibleMask & 0x42) != 0) {
						if ((hudRedrawFlags & 2) != 0) {
							fonts[2].currentPalette = 0;
							fonts[2].drawFrame(graphics, 134, 245, 10, 0);
							hudRedrawFlags &= ~2;
						}
						if ((hudRedrawFlags & 4) != 0) {
							int barWidth;
							// The highlighted part of the bar scales with bestTimeTotal: 600 gives
							// the full 68 px and 300 gives 34 px. At 0 nothing is clipped or
							// drawn.
							if ((barWidth = bonusPoints * 68 / 600) > 0) {
								setClipRegion(245, 0, barWidth, 52);
								fonts[2].currentPalette = 1;
								fonts[2].drawFrame(graphics, 134, 245, 10, 0);
								setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
								fonts[2].currentPalette = 0;
							}
							hudRedrawFlags &= ~4;
						}
					}
					if ((hudRedrawFlags & 8) != 0 && (visibleMask & 0x44) != 0) {
						// The lap shown is clamped to 1..lapTotal, so lap 0 and laps past the end
						// stay in range.
						int lap = Math.min(Math.max(player.currentLap, 1), totalLaps);
						fonts[2].currentPalette = 0;
						int x = 180;
						if (gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_TIME_TRIAL) {
							x = 100;
						}
						fillClipped(x - 7, 20, 7, 9);
						drawStringAt("" + lap, 2, x, 20, 24);
						hudRedrawFlags &= ~8;
					}
					if (gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL && (hudRedrawFlags & 0x10) != 0 && (visibleMask & 0x48) != 0) {
						fillClipped(81, 0, 25, 25);
						int position;
						if (gameMode == 1) {
							position = shownTakedownCount;
							fonts[2].currentPalette = 0;
						} else {
							position = rank + 1;
							fonts[2].currentPalette = 0;
						}
						fonts[2].drawFrame(graphics, position + 135, 81, 0, 0);
						hudRedrawFlags &= ~0x10;
					}
					if (gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL && (hudRedrawFlags & 0x20) != 0 && (visibleMask & 0x48) != 0) {
						int index;
						if (gameMode == 1) {
							// In mode 1, eventThresholds[0] is 1-based, so it is shifted to match
							// stageIndex.
							index = eventThresholds[0] - 1;
						} else {
							index = stageIndex;
						}
						fillClipped(133, 1, 12, 9);
						fonts[2].currentPalette = 0;
						drawStringAt("" + (index + 1), 2, 133, 1, 20);
						hudRedrawFlags &= ~0x20;
					}
					if ((hudRedrawFlags & 0x40) != 0 && (visibleMask & 0x50) != 0) {
						fillClipped(586, 0, 52, 9);
						fonts[2].currentPalette = 1;
						drawNumber(score, 112, 0, 2, 638, 0, 24);
						hudRedrawFlags &= ~0x40;
						fonts[2].currentPalette = 0;
					}
					if ((hudRedrawFlags & 0x200) != 0) {
						hudRedrawFlags &= ~0x200;
					}
					if ((hudRedrawFlags & 0x400) != 0) {
						fillClipped(0, 40, 0, 19);
						hudRedrawFlags &= ~0x400;
					}
					if ((visibleMask & 0x41) != 0) {
						if ((hudRedrawFlags & 0x80) != 0) {
							hudRedrawFlags &= ~0x80;
						}
						if ((hudRedrawFlags & 1) != 0) {
							if (messageId != -1) {
								String message = Resources.getString(messageId);
								fonts[2].measureSubstring(message, 0, message.length());
								int messageWidth = Sprite.lastWidth;
								// The message is centred on x 320. Except in modes 4 and 5, text
								// wider than the screen is pinned to the left edge.
								int x = 320 - (messageWidth >> 1);
								if (gameMode != MODE_KNOCKOUT && gameMode != MODE_STAKE_RACE && x < 0) {
									x = 0;
								}
								if (messageId == 92) {
									// message followed by a distance in metric or imperial units
									int value = messageValue;
									if (!metricUnits) {
										// An imperial value is scaled by 1000/914, so 914 becomes
										// 1000.
										value = value * 1000 / 914;
									}
									formatNumber(value, metricUnits ? 110 : 111, 0);
									fonts[2].measureSubstring(new String(numberBytes, "UTF-8"), numberStart, textEnd);
									// Shifting left by half the value's width keeps the message
									// and value centred as a pair.
									x -= Sprite.lastWidth >> 1;
									Sprite.textStart = numberStart;
									Sprite.textEnd = textEnd;
									drawText(numberBytes, 2, x + messageWidth, 35, 20);
									// The draw range must be reset to -1, or later text draws
									// would be cut to this range.
									Sprite.textStart = -1;
									Sprite.textEnd = -1;
								}
								drawTextAt(messageId, 2, x, 35, 20);
								if (messageId != 92) {
									Math.min(messageLines, 3);
								}
							}
							hudRedrawFlags &= ~1;
						}
					}
					if (player.status != -1) {
						if ((hudRedrawFlags & 0x800) != 0) {
							if (gameMode == MODE_PENALTY_TRIAL) {
								int rank;
								// rank is capped at 2 because it indexes both eventThresholds[0..2] and
								// text ids 70..72.
								if ((rank = GameScreen.rank) > 2) {
									rank = 2;
								}
								fonts[2].selectPalette(2);
								drawTextAt(rank + 70, 2, 320, 1, 17);
								drawStringAt(formatTime(eventThresholds[rank], 11), 2, 320, 20, 17);
							} else if (gameMode == MODE_TIME_TRIAL) {
								int rank;
								// Mode 2 ranks from attempt-1 and reads eventThresholds in reverse
								// order.
								if ((rank = GameScreen.rank > 0 ? GameScreen.rank - 1 : GameScreen.rank) > 2) {
									rank = 2;
								}
								fonts[2].selectPalette(2);
								drawTextAt(rank + 70, 2, 320, 1, 17);
								drawStringAt(formatTime(eventThresholds[2 - rank], 11), 2, 320, 20, 17);
							}
							hudRedrawFlags &= ~0x800;
						}
						if ((hudRedrawFlags & 0x1000) != 0) {
							fonts[2].selectPalette(3);
							if (gameMode == MODE_PENALTY_TRIAL) {
								drawTextAt(51, 2, 320, 40, 17);
								fonts[2].selectPalette(2);
								drawTextAt(73, 2, 635, 40, 24);
							} else if (gameMode == MODE_TIME_TRIAL) {
								drawTextAt(52, 2, 320, 40, 17);
							}
							fonts[2].selectPalette(3);
							drawStringAt(formatTime(raceTime, 11), 2, 320, 59, 17);
						}
						if ((hudRedrawFlags & 0x2000) != 0) {
							if (gameMode == MODE_PENALTY_TRIAL) {
								if (penaltySeconds > 0L) {
									drawStringAt("+" + penaltySeconds + ".0 S", 2, 635, 59, 24);
								} else {
									drawStringAt("0.0 S", 2, 635, 59, 24);
								}
							} else if (gameMode == MODE_TIME_TRIAL && bonusText != null && bonusTextTicks > 0) {
								fonts[2].selectPalette(1);
								drawStringAt(bonusText, 2, 320, 120, 17);
								bonusTextTicks--;
							}
						}
					}
					if (fullRedrawPending == false) setClipRegion(480, 294, 160, 24);
					raceHudSprite.drawFrame(graphics, 7, 575, 360, 0);
					if (gameMode == MODE_KNOCKOUT)
						raceHudSprite.drawFrame(graphics, 8, 575, 360, 0);
					fonts[0].currentPalette = 0;
					drawTextAt(metricUnits ? 29 : 30, 0, 580, 346, 20);
					fonts[2].selectPalette(0);
					int gas;
					// Speed has 12 fractional bits. It is scaled by 3.6 or 2.237, then shifted
					// down: 40960 gives 36 metric or 22 imperial.
					if (player.speed == 0)
						gas = 0;
					else if (metricUnits)
						gas = player.speed * 36 / 10 >> 12;
					else
						gas = player.speed * 2237 / 1000 >> 12;

					drawNumber(gas, -1, 0, 2, 565, 336, 24);
					drawStringAt("" + GameObject.shownGear, 0, 600, 330, 24);

					// needle of the small dial
					int posXCircle = 598 + (Resources.sin[dialNeedleAngle & 0x7ff] * 11 >> 12);
					int posYCircle = 356 + (Resources.sin[512 - dialNeedleAngle & 0x7ff] * 11 >> 12);
					// The black lines drawn one pixel off form a shadow. The four coloured lines
					// that follow thicken the needle.
					graphics.setColor(0);
					graphics.drawLine(598, 358, posXCircle, posYCircle);
					graphics.drawLine(600, 356, posXCircle, posYCircle);
					graphics.setColor(9575936);
					graphics.drawLine(598, 356, posXCircle, posYCircle);
					graphics.drawLine(598, 357, posXCircle, posYCircle);
					graphics.drawLine(599, 356, posXCircle, posYCircle);
					graphics.drawLine(599, 357, posXCircle, posYCircle);
					drawnNeedleAngle = dialNeedleAngle;
					setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

					hudRedrawFlags &= ~0x10000;
				}
				drawGauge();
				setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// When bestTimeTotal reaches its 600 maximum, the icon blinks on these screens,
				// switching mask every 8 cycles.
				if ((gameMode == 0 || gameMode == 1) && bonusPoints == 600) {
					if (screenId == 47 || screenId == 48 || screenId == 49 || screenId == 51) {
						if ((animFrame >> 3 & 1) == 0)
							fonts[2].currentPalette = 0;
						else
							fonts[2].currentPalette = 1;
					}
					fonts[2].drawFrame(graphics, 134, 245, 10, 0);
				}
				fonts[2].currentPalette = 0;
				// The flash image stays up while bannerTimer is positive, counting down by deltaTime.
				if (bannerTimer > 0) {
					bannerTimer -= deltaTime;
					graphics.drawImage(flashImage, 205, 151, 0);
				}
			}

			// results table
			if (player.status == -1) {
				fonts[2].selectPalette(0);
				drawTextAt(53, 2, 320, 65, 17);
				int y = 95;
				String str = "";
				if (gameMode == MODE_KNOCKOUT) {
					fonts[2].selectPalette(1);
					return;
				}
				// Painting runs every frame, so this flag makes the 20000 subtraction happen only
				// once.
				if (!resultsAdjusted) {
					resultsAdjusted = true;
					for (int i = 0; i < 3; i++) {
						if (gameMode == MODE_TIME_TRIAL) {
							eventThresholds[2 - i] = eventThresholds[2 - i] - 20000;
						}
					}
				}
				for (int i = 0; i < 3; i++) {
					fonts[2].selectPalette(1);
					drawTextAt(i + 70, 2, 310, y, 24);
					if (gameMode == 1) {
						str = eventThresholds[2 - i] + " ";
					} else if (gameMode == MODE_TIME_TRIAL) {
						str = formatTime(eventThresholds[2 - i], 11);
					} else if (gameMode == MODE_PENALTY_TRIAL) {
						str = formatTime(eventThresholds[i], 11);
					}
					drawStringAt(str, 2, 330, y, 20);
					y += 18;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The gauge is repainted only when the target or maximum has changed since the last draw.
	 */
	private static void drawGauge() {
		if (drawnTarget == gaugeTarget && drawnMax == gaugeMax)
			return;

		// The clip starts at the lower of the old and new maximum, so the stale region is covered
		// too.
		setClipRegion((Math.min(drawnMax, gaugeMax) * 91 >> 12) + 21, 345, 103, 12);
		raceHudSprite.drawFrame(graphics, 6, 21, 359, 0);
		// Values 0..4096 map onto 91 px starting at x 30. 4096 reaches 121, the bar's right end,
		// and 2048 maps to 75.
		int valueX = (gaugeDisplay * 91 >> 12) + 21 + 9;
		int maxX = (gaugeMax * 91 >> 12) + 21 + 9;
		int targetX = (gaugeTarget * 91 >> 12) + 21 + 9;
		for (int y = 0; y < 9; y++) {
			graphics.setColor(Palette.colors[0][y]);
			// Each row starts one pixel further left to give a slanted edge. The layers are
			// colors[0] from value to end, colors[1] between target and value, and colors[2]
			// between max and value.
			graphics.drawLine(valueX - y, y + 346, 121 - y, y + 346);
			if (gaugeDisplay != gaugeTarget) {
				graphics.setColor(Palette.colors[1][y]);
				graphics.drawLine(targetX - y, y + 346, valueX - y, y + 346);
			}
			if (gaugeDisplay != gaugeMax) {
				graphics.setColor(Palette.colors[2][y]);
				graphics.drawLine(maxX - y, y + 346, valueX - y, y + 346);
			}
		}
		drawnTarget = gaugeTarget;
		drawnMax = gaugeMax;
	}

	/**
	 * Draws a centred black box and the soft-key labels, and returns the box's top y. With 2
	 * lines, h is 84 and y is 138.
	 */
	private static int drawDialogBox(int lines, int type, int label, int menuLabel) {
		int h = 26 * (lines + 1) + 6;
		int y = (360 - h) / 2;
		graphics.setColor(0);
		fillClipped(0, y, 640, h + 10);
		// During game over the bottom strip is 35 px tall to cover the bottom bar; otherwise it is
		// 25 px.
		if (isGameOver)
			fillClipped(0, 325, 640, 35);
		else
			fillClipped(0, 335, 640, 25);

		String str = null;
		String strMenu = null;
		// A negative id, or a failed lookup, leaves that soft-key label null.
		try {
			if (menuLabel >= 0) {
				strMenu = Resources.getString(menuLabel);
			}
			if (label >= 0) {
				str = Resources.getString(label);
			}
		} catch (Exception e) {
		}
		drawSoftkeys(str, strMenu, 0);
		return y;
	}
    static boolean rankChanged;
    static boolean raceFinished;
    static int auxCounter;
    private static int lastRank;
    static int spriteIndex;
    private static boolean shakeDisabled;
    static int viewOffsetX;
    static int viewDistance;
    private static int curveShift;
    private static int smoothedPitch;
    private static int viewSegment;
    static int segmentPos;
    static int horizonShift;
    private static int smoothedLateral;
    static int trackX;
    static int trackY;
    private static int farScrollX;
    private static int farScrollY;
    private static int nearScrollX;
    private static int nearScrollY;
    private static int spawnOffset;
    static boolean longCurveAhead;
    private static int lastProgress;
    private static int pursuerTimer;
    private static int spawnTimer;

    /**
     * Advances one frame by delta. Order matters: moves come before collisions, and collisions
     * before rank, so rank reads this frame's positions. Modes 2 and 3 skip the chaser, rival,
     * pursuer and escort entirely.
     */
    private static void updateRace(int delta) {
        longCurveAhead = false;
        if (segmentBends[player.segment] != 0) {
            int found = 0;
            // a long curve lies ahead when the next 8 segments all bend the same way
            for (int i3 = 1; i3 <= 8; i3++) {
                // The modulo wraps the look-ahead past the track end, so trackLength must be above
                // zero.
                int next = segmentBends[(player.segment + i3) % segmentCount];
                // A product of zero or less means a straight or opposite bend, which ends the run.
                if (segmentBends[player.segment] * next <= 0) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                longCurveAhead = true;
            }
        }
        player.updatePlayer(delta);
        player.move(delta);
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
            chaserCar.updateChaser(delta);
            chaserCar.move(delta);
        }
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
            rival.updateRival(delta);
            rival.move(delta);
        }
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
            pursuer.updatePursuer(delta);
            pursuer.move(delta);
        }
        nitroBonus.updateBonus(delta);
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].updateTraffic(delta);
        }
        player.checkCollisions();
        // Other cars are resolved against the player only while the player has not crashed this
        // frame.
        if (!player.crashed) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i].active) {
                    trafficCars[i].resolveCollision();
                }
            }
            if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL && rival.active) {
                rival.checkCollisions();
                rival.resolveCollision();
            }
            if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL && chaserCar.active) {
                chaserCar.resolveCollision();
            }
        }
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
            escortCar.updateEscort(delta);
        }
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL && !player.crashed && pursuer.active) {
            pursuer.checkCollisions();
            pursuer.resolveCollision();
        }
        if (!raceFinished) {
            if (gameMode == MODE_STAKE_RACE) {
                if (rival.active) {
                    rank = 0;
                    if (rival.gapTo(player) > -100) {
                        rank++;
                    }
                } else if (rival.remainingRivals() <= 0) {
                    rank = 0;
                } else {
                    rank = 1;
                }
            } else if (gameMode == MODE_TIME_TRIAL) {
                // Rank counts down from 3 as elapsedTime passes rankThresholds[0], then [1], then
                // [2]; the rank > 0 guard keeps the index within 0..2.
                if (rank > 0 && raceTime >= eventThresholds[3 - rank]) {
                    rank--;
                    if (lastRank != rank) {
                        rankChanged = true;
                    }
                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else if (gameMode == MODE_PENALTY_TRIAL) {
                // bonusSeconds is in seconds and is added as milliseconds. Rank is the first index
                // whose threshold is at least the total. A total equal to rankThresholds[2] fails
                // the strict test and gives rank 3.
                if (raceTime + penaltySeconds * 1000L < eventThresholds[2]) {
                    for (int i = 0; i < 3; i++) {
                        int threshold = eventThresholds[i + 0];
                        if (raceTime + penaltySeconds * 1000L <= threshold) {
                            rank = i;
                            break;
                        }
                    }
                } else {
                    rank = 3;
                }
                if (lastRank != rank) {
                    rankChanged = true;
                }
            } else {
                rank = rival.remainingRivals();
                if (rival.active && rival.gapTo(player) > -100) {
                    rank++;
                }
            }
        }
        // lastRank is updated in every mode, so a change is seen once; only modes other than 1, 2
        // and 3 raise flag 0x10.
        if (lastRank != rank) {
            if (gameMode != 1 && gameMode != MODE_PENALTY_TRIAL && gameMode != MODE_TIME_TRIAL) {
                hudRedrawFlags |= 0x10;
            }
            lastRank = rank;
        }
        if (!shakeDisabled && !paused && shakeTimeLeft > 0) {
            // shake fades out over its duration and flips direction every frame
            int amplitude = (shakeTimeLeft * shakeStrength << 12) / shakeDuration;
            translateOrigin((shakeDirX * amplitude >> 12) * shakeSign, (shakeDirY * amplitude >> 12) * shakeSign);
            shakeSign = -shakeSign;
            // Clearing the offset at the end leaves no residual shake.
            if ((shakeTimeLeft -= delta) <= 0) {
                translateOrigin(0, 0);
            }
        }
        if (gameMode == MODE_STAKE_RACE) {
            byte level = settings[3];
            if (!pursuer.active && (pursuerTimer += delta) >= 20480) {
                GameObject.spawnPursuer();
                pursuerTimer = 0;
            }
            // A higher settings[3] speeds the bonus timer up; level 3 reaches 40960 four times
            // sooner than level 0.
            if (!nitroBonus.active && (spawnTimer += delta * (level + 1)) >= 40960) {
                GameObject.spawnBonus();
                spawnTimer = 0;
            }
            if (player.lap >= 2 && !rival.active) {
                alive = melodyOn;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // When progress moves backward, syncing lastProgress means no threshold crossing fires
            // this frame. Spawns at 228 and 414 fire once per upward crossing.
            if (lastProgress > bonusPoints) {
                lastProgress = bonusPoints;
            }
            if (bonusPoints >= 228 && lastProgress < 228) {
                GameObject.spawnPursuer();
            }
            if (bonusPoints >= 414 && lastProgress < 414) {
                GameObject.spawnRival();
            }
            if (bonusPoints >= 504) {
                if (spawnTimer >= 20480) {
                    // On the last lap, no bonus spawns within the final 20 segments.
                    if (player.lap < totalLaps || player.segment <= segmentCount - 20) {
                        GameObject.spawnBonus();
                        spawnTimer = 0;
                    }
                } else {
                    spawnTimer += delta;
                }
            }
            if (bonusPoints >= 600 && gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
                // The timer is held at 0 while the pursuer is active, so 40960 counts from when it
                // leaves.
                if (pursuer.active) {
                    pursuerTimer = 0;
                } else if (pursuerTimer >= 40960) {
                    GameObject.spawnPursuer();
                    pursuerTimer = 0;
                } else {
                    pursuerTimer += delta;
                }
            }
            lastProgress = bonusPoints;
        }
        if (gameMode == MODE_STAKE_RACE) {
            // Comparing against lastLap makes this run only on the frame lap 2 begins.
            if (player.lap == 2 && player.lap != player.lastLap) {
                rival.active = true;
                rival.placeBehind(player, spawnOffset << 10);
                rival.state = 2;
                rival.lane = player.lane;
                alive = false;
            }
            // This fires on every frame the player spends on a segment that is a multiple of 50.
            if (!rival.active && rival.remainingRivals() > 0 && player.segment % 50 == 0) {
                applyEvent(15);
            }
        }
    }
  static int cameraOffset;
  private static int eyeHeight;
  private static int cameraHeading;
  private static int baseAngle;
  private static int cameraSegment;
  static int focalLength;
  private static int cameraLateral;
  private static int fadeTimer;
  private static int speedLineOffset;
  private static int paintedTop;
  private static int speedLineShift;

  /**
   * Projects 10 road slices ahead of the camera, then draws ground, walls and road front to back
   * while narrowing the open window. Backgrounds fill what is left, and scenery and objects follow
   * back to front, each clipped to the window its row recorded.
   */
  private static void renderRoadScene()
  {
    int endX = 0;
    int endY = 0;
    int endZ = 0;
    int segment = cameraSegment;
    int heading = cameraHeading;
    // Angle indexes are masked to 0..2047, and sin[512 - a] is used as the cosine term. Products
    // are shifted down by 12, which treats table values as scaled by 4096.
    int pitch = segmentPitches[segment] - baseAngle;
    int posX = -cameraLateral;
    int posY = -cameraOffset;
    int posZ = -eyeHeight;
    int lift = player.height * Resources.sin[512 - (segmentPitches[player.currentSegment] - baseAngle) & 0x7ff] >> 12;
    if (player.currentSegment != cameraSegment) {
      // If the player is on a different segment than the camera, a quarter of the camera segment's
      // slope term is added to the lift.
      lift += Resources.sin[512 - (segmentPitches[cameraSegment] - baseAngle) & 0x7ff] << 10 >> 12;
    }
    posZ -= lift + fadeTimer;
    // The road is 2 * roadHalfWidth wide, and nearX and endX subtract roadHalfWidth to reach its left
    // edge.
    int width = roadHalfWidth << 1;
    int dirY = 0;
    int slice;
    // project the road slices ahead of the camera onto the screen
    for (slice = 0; slice < 10; slice++) {
      rowPlayerTrafficCounts[slice] = 0;
      rowDrawCounts[slice] = 0;
      int dirX = -Resources.sin[512 - heading & 0x7ff];
      dirY = Resources.sin[heading & 0x7ff] * Resources.sin[pitch & 0x7ff] >> 12;
      short dirZ = Resources.sin[512 - pitch & 0x7ff];
      sliceSegments[slice] = segment;
      sliceX[slice] = posX;
      sliceDepths[slice] = posY;
      slicePosZ[slice] = posZ;
      sliceDirX[slice] = dirX;
      sliceDirY[slice] = dirY;
      sliceDirZ[slice] = dirZ;
      int nearX = posX - roadHalfWidth;
      int nearY = posY;
      int nearZ = posZ;
      // Each slice advances a quarter of its direction vector.
      posX += dirX >> 2;
      posY += dirY >> 2;
      posZ += dirZ >> 2;
      endX = posX - roadHalfWidth;
      endY = posY;
      endZ = posZ;
      sliceScreenWidth[slice] = 0;
      sliceScale[slice] = 0;
      // 500 is the near plane on the depth axis. A slice whose far end is nearer keeps sliceScreenWidth
      // 0, which marks it as not drawable in the later passes.
      if (endY >= 500) {
        // clip the slice against the near plane
        if (nearY < 500) {
          // The near end is moved along the slice to depth 500. With nearY 300 and endY 700 it
          // moves half way toward the far end.
          nearX = (endX - nearX) * (500 - nearY) / (endY - nearY) + nearX;
          nearZ = (endZ - nearZ) * (500 - nearY) / (endY - nearY) + nearZ;
          nearY = 500;
        }
        // The perspective scale is cameraOffset / depth in 12-bit fixed point. For example, cameraOffset 256
        // at depth 1024 gives 1024, a quarter. 320 is the horizontal centre of the 640 px view.
        int scale = (focalLength << 12) / nearY;
        int screenY = anchorY - (nearZ * scale >> 12);
        int screenX = 320 + (nearX * scale >> 12);
        int screenWidth;
        // Width is clamped to 22..518 px. When the width is clamped at 518, the strip is shifted
        // by half the excess plus a share proportional to cameraLateral over the full road width.
        if ((screenWidth = width * scale >> 12) < 22) {
          screenX += screenWidth - 22 >> 1;
          screenWidth = 22;
        } else if (screenWidth > 518) {
          int excess = screenWidth - 518;
          screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
          screenWidth = 518;
        }
        sliceScreenX[slice] = screenX;
        sliceScreenY[slice] = screenY;
        sliceScreenWidth[slice] = screenWidth;
        sliceScale[slice] = scale;
      }
      // Segment indexes wrap at segmentCount.
      segment++;
      if (segment >= segmentCount) {
        segment = 0;
      }
      heading += segmentBends[segment];
      pitch = segmentPitches[segment] - baseAngle;
    }
    // slice is 10 here. Entry 10 gets the far end of the last slice so that every row 0..9 has a
    // far edge at row + 1, which means these tables need 11 entries. No upper width clamp is
    // applied to this entry, and it is kept only while the road still rises away (dirY > 0).
    sliceScreenWidth[slice] = 0;
    sliceScale[slice] = 0;
    if (endY >= 500 && dirY > 0) {
      int scale = (focalLength << 12) / endY;
      int screenY = anchorY - (endZ * scale >> 12);
      int screenX = 320 + (endX * scale >> 12);
      int screenWidth = width * scale >> 12;
      sliceX[slice] = posX;
      sliceDepths[slice] = posY;
      slicePosZ[slice] = posZ;
      if (screenWidth < 22) {
        screenX += screenWidth - 22 >> 1;
        screenWidth = 22;
      }
      sliceScreenX[slice] = screenX;
      sliceScreenY[slice] = screenY;
      sliceScreenWidth[slice] = screenWidth;
      sliceScale[slice] = scale;
    }
    setDefaultClip();
    int lastEdgeFlags1 = 0;
    int lastEdgeFlags2 = 0;
    int leftEdge = 0;
    int rightEdge = 0;
    boolean alreadyPainted = false;
    boolean filledL = false;
    boolean filledR = false;
    int drawSegment = cameraSegment;
    // paintedTop is the top of everything painted so far. It starts at 360, the bottom of the
    // 52..360 view band.
    paintedTop = 360;
    int horizonY = 360;
    // clipX..clipRight is the span still open. Side fills shrink it so that later rows and the
    // backgrounds stay inside.
    int clipX = 0 - originX;
    int clipW = SCREEN_WIDTH;
    int clipRight = clipX + SCREEN_WIDTH;
    graphics.setColor(0xff0000);
    setDefaultClip();
    // ground, side walls and road surface, front to back
    for (int row = 0; row < 10; row++) {
      boolean leftDone = false;
      boolean rightDone = false;
      if (sliceScreenWidth[row] != 0 && sliceScreenWidth[row + 1] != 0) {
        clipBottom[row] = horizonY;
        clipLeft[row] = clipX;
        clipWidth[row] = clipW;
        int x1 = sliceScreenX[row];
        int y1 = sliceScreenY[row];
        int w1 = sliceScreenWidth[row];
        int x2 = sliceScreenX[row + 1];
        int y2 = sliceScreenY[row + 1];
        int w2 = sliceScreenWidth[row + 1];
        // Bits 2-3 and 4-5 remove lanes out of splitCount from the left and right. For example,
        // with splitCount 4, 1 and 1, and w1 200, left1 is x1 + 50 and span1 is 100. If they add
        // up to splitCount or more, the road collapses to a zero-width line at its centre.
        int splitLeft = segmentLaneCuts[drawSegment] >> 2 & 3;
        int splitRight = segmentLaneCuts[drawSegment] >> 4 & 3;
        int left1;
        int left2;
        int span1;
        int span2;
        if (splitLeft <= 0 && splitRight <= 0) {
          left1 = x1;
          left2 = x2;
          span1 = w1;
          span2 = w2;
        } else if (splitLeft + splitRight >= laneCount) {
          left1 = x1 + (w1 >> 1);
          left2 = x2 + (w2 >> 1);
          span1 = 0;
          span2 = 0;
        } else {
          int part1 = w1 / laneCount;
          int part2 = w2 / laneCount;
          int offset1 = part1 * splitLeft;
          int offset2 = part2 * splitLeft;
          left1 = x1 + offset1;
          span1 = w1 - (offset1 + part1 * splitRight);
          left2 = x2 + offset2;
          span2 = w2 - (offset2 + part2 * splitRight);
        }
        // When the split changes, the edge flags are read again for the new section.
        if (splitLeft != lastEdgeFlags1 || splitRight != lastEdgeFlags2) {
          alreadyPainted = false;
        }
        lastEdgeFlags1 = splitLeft;
        lastEdgeFlags2 = splitRight;
        byte eflags = segmentEdgeFlags[drawSegment];
        if (y1 >= 52 && y2 <= 360) {
          int depth;
          int fog;
          if ((depth = sliceDepths[row]) > fogStartDepth) {
            // Fog runs from 0 at depth fogStartDepth to 256 at depth 10240. For example, with
            // fogStartDepth 2048 and depth 6144 the fog is 128.
            fog = (depth - fogStartDepth << 8) / (10240 - fogStartDepth);
          } else {
            fog = 0;
          }
          // The top two bits of eflags give the row's kind: 10 is filled ground, 01 is a wall of
          // the side type in the low 4 bits, and 11 is a band.
          if ((eflags & 0xc0) == 128) {
            if (!alreadyPainted) {
              filledL = (eflags & 1) != 0;
              filledR = (eflags & 2) != 0;
            }
            int groundColor = (drawSegment & 1) == 0 ? evenGroundColor : oddGroundColor;
            int color = blendColor(fogColor, groundColor, fog);
            graphics.setColor(color);
            int fillBottom = paintedTop;
            if (filledL) {
              int from;
              int to;
              if (left1 < left2) {
                from = left1;
                to = left2;
              } else {
                from = left2;
                to = left1;
                if (left1 > clipX) {
                  clipWidth[row] += clipLeft[row] - to;
                  clipLeft[row] = to;
                }
              }
              if (to > clipRight) {
                to = clipRight;
              }
              if (to > clipX) {
                // The first row of a run, and row 0, extend the fill to the screen edge.
                if (!alreadyPainted || row == 0) {
                  from = 0 - originX;
                }
                if (from < clipX) {
                  from = clipX;
                }
                graphics.fillRect(from, 52, to - from, fillBottom - 52);
                clipW += clipX - to;
                clipX = to;
              }
              leftDone = true;
            }
            if (filledR) {
              int from = left1 + span1;
              int to;
              if ((to = left2 + span2) > from) {
                int swap = from;
                from = to;
                to = swap;
                if (swap < clipRight) {
                  clipWidth[row] = to - clipLeft[row];
                }
              }
              if (to < clipX) {
                to = clipX;
              }
              if (to < clipRight) {
                if (!alreadyPainted || row == 0) {
                  from = 640 - originX;
                }
                if (from > clipRight) {
                  from = clipRight;
                }
                graphics.fillRect(to, 52, from - to, fillBottom - 52);
                clipW = to - clipX;
              }
              rightDone = true;
            }
            alreadyPainted = true;
          }
          clipRight = clipX + clipW;
          // When the near edge is higher on screen than the far edge, the surface faces away. Only
          // the horizon is lowered, so that scenery in this and later rows is clipped at the
          // crest.
          if (y1 < y2) {
            if (y1 < horizonY) {
              horizonY = y1 + 1;
            }
            clipBottom[row] = horizonY;
          } else if (y1 >= y2) {
            int scanY = y1;
            // The scan starts at the near edge but never below paintedTop - 1, so the road
            // already drawn for nearer rows is not painted over.
            if (y1 >= paintedTop) {
              scanY = paintedTop - 1;
            } else if (scanY >= 360) {
              scanY = 359;
            }
            if (y2 < 52) {
              y2 = 52;
            }
            if (scanY >= y2 && clipWidth[row] > 0) {
              int wallBase = (drawSegment & 1) == 0 ? wallColorEven : wallColorOdd;
              int wallColor = blendColor(wallFogColor, wallBase, fog);
              if ((eflags & 0xc0) == 64) {
                int type = eflags & 0xf;
                int sideBase = sideTypeColors[type][drawSegment & 1];
                int sideColor = blendColor(fogColor, sideBase, fog);
                int sideSize = sideTypeWidths[type];
                int nextScale = sliceScale[row + 1];
                if (!alreadyPainted) {
                  filledL = false;
                  filledR = false;
                  byte sideFlags = sideTypeFlags[type];
                  int scaledSize = sideSize * sliceScale[row] >> 12;
                  if ((sideFlags & 1) != 0) {
                    leftEdge = left1 - scaledSize;
                    filledL = true;
                  }
                  if ((sideFlags & 2) != 0) {
                    rightEdge = left1 + span1 + scaledSize;
                    filledR = true;
                  }
                  alreadyPainted = true;
                }
                int scaledNextSize = sideSize * nextScale >> 12;
                int leftLimit = 0;
                if (filledL) {
                  int nearEdge = leftEdge;
                  int farEdge = left2 - scaledNextSize;
                  leftEdge = farEdge;
                  int nearY = y1;
                  int cornerX;
                  int cornerY;
                  int innerX;
                  if (farEdge > nearEdge) {
                    if (nearEdge < clipX) {
                      nearY = y2 + (y1 - y2) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                      nearEdge = clipX;
                    }
                    cornerX = nearEdge;
                    cornerY = y2;
                    innerX = farEdge;
                  } else {
                    if (farEdge < clipX) {
                      farEdge = clipX;
                    }
                    cornerX = farEdge;
                    cornerY = y1;
                    innerX = nearEdge;
                  }
                  int max;
                  if ((max = Math.max(left1 + 2, left2 + 2)) > clipX) {
                    if (max > innerX) {
                      graphics.setColor(wallColor);
                      graphics.fillRect(cornerX, y2, max - cornerX, y1 - y2);
                    }
                    graphics.setColor(sideColor);
                    if (innerX > clipX) {
                      graphics.fillTriangle(nearEdge, nearY, farEdge, y2, cornerX, cornerY);
                    }
                    if (cornerX > clipX) {
                      graphics.fillRect(clipX, y2, cornerX - clipX, y1 - y2);
                    }
                  }
                  leftDone = true;
                  leftLimit = Math.max(left1, left2);
                }
                if (filledR) {
                  int nearEdge = rightEdge;
                  int farEdge = left2 + span2 + scaledNextSize;
                  rightEdge = farEdge;
                  int nearY = y1;
                  int cornerX;
                  int innerX;
                  int cornerY;
                  if (farEdge < nearEdge) {
                    if (nearEdge > clipRight) {
                      nearY = y2 + (y1 - y2) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
                      nearEdge = clipRight;
                    }
                    cornerX = nearEdge;
                    innerX = farEdge;
                    cornerY = y2;
                  } else {
                    if (farEdge > clipRight) {
                      farEdge = clipRight;
                    }
                    cornerX = farEdge;
                    innerX = nearEdge;
                    cornerY = y1;
                  }
                  int min;
                  if ((min = Math.min(left1 + span1 - 2, left2 + span2 - 2)) < clipRight) {
                    if (min < innerX) {
                      graphics.setColor(wallColor);
                      if (min < leftLimit) {
                        min = leftLimit;
                      }
                      graphics.fillRect(min, y2, cornerX - min, y1 - y2);
                    }
                    graphics.setColor(sideColor);
                    if (innerX < clipRight) {
                      graphics.fillTriangle(nearEdge, nearY, farEdge, y2, cornerX, cornerY);
                    }
                    if (cornerX < clipRight) {
                      graphics.fillRect(cornerX, y2, clipRight - cornerX, y1 - y2);
                    }
                  }
                  rightDone = true;
                }
              }
              if (!leftDone) {
                int min = Math.min(Math.max(left1, left2) + 2, clipRight);
                if (clipX < min) {
                  graphics.setColor(wallColor);
                  graphics.fillRect(clipX, y2, min - clipX, y1 - y2);
                }
              }
              if (!rightDone) {
                int max = Math.max(Math.min(left1 + span1, left2 + span2) - 2, clipX);
                if (clipRight > max) {
                  graphics.setColor(wallColor);
                  graphics.fillRect(max, y2, clipRight - max, y1 - y2);
                }
              }
              // road surface, one scanline at a time in 16.16 fixed point
              int stepX = (x2 - x1 << 16) / (y2 - y1 - 1);
              int stepW = (w2 - w1 << 16) / (y2 - y1 - 1);
              int rowX = (x1 << 16) + (scanY - y1) * stepX;
              int rowW = (w1 << 16) + (scanY - y1) * stepW;
              if (splitLeft + splitRight < laneCount) {
                Image[] segmentImages = roadRowImages[drawSegment & 1];
                while (scanY >= y2) {
                  int lineWidth = rowW >> 16;
                  // Each road image is 4 px wider than the one before, starting at 22 px. A 62 px
                  // line uses frame (62 - 22) >> 2 = 10. The 22 px minimum set in the projection
                  // keeps this index from going negative for clamped rows.
                  int frame = lineWidth - 22 >> 2;
                  int imageWidth;
                  int drawX = (rowX >> 16) - ((imageWidth = segmentImages[frame].getWidth()) - lineWidth >> 1);
                  // roadLaneWidths holds one lane's width in this frame. splitLeft lanes are skipped
                  // from the left of the image and splitRight lanes from the right.
                  int srcX = roadLaneWidths[frame] * splitLeft;
                  int destX = drawX + srcX;
                  int drawW = imageWidth - (srcX + roadLaneWidths[frame] * splitRight);
                  int overLeft;
                  // The clip uses the window saved for this row before its side fills narrowed
                  // clipX and clipW.
                  if ((overLeft = destX - clipLeft[row]) < 0) {
                    drawW += overLeft;
                    srcX -= overLeft;
                    destX = clipLeft[row];
                  }
                  int overRight;
                  if ((overRight = clipLeft[row] + clipWidth[row] - (destX + drawW)) < 0) {
                    drawW += overRight;
                  }
                  if (drawW > 0) {
                    // Anchor 20 is TOP | LEFT.
                    graphics.drawRegion(segmentImages[frame], srcX, 0, drawW, 1, 0, destX, scanY, 20);
                  }
                  scanY--;
                  rowX -= stepX;
                  rowW -= stepW;
                }
                // The road's top becomes the new limit for farther rows and the backgrounds.
                paintedTop = scanY + 1;
              } else {
                paintedTop = y2;
              }
            }
          }
        }
        drawSegment++;
        if (drawSegment >= segmentCount) {
          drawSegment = 0;
        }
        // Bit 0x20 makes the next row read its edge flags again.
        if ((eflags & 0x20) != 0) {
          alreadyPainted = false;
        }
      } else {
        drawSegment++;
        if (drawSegment >= segmentCount) {
          drawSegment = 0;
        }
      }
    }
    // Entry 10 keeps the span left open after all rows, which the backgrounds use.
    clipLeft[10] = clipX;
    clipWidth[10] = clipW;
    setDefaultClip();
    int nearHeight = nearBackground.getHeight();
    int nearBottom;
    // The near layer is cut so that it never extends below the road's top.
    if ((nearBottom = nearScrollY + nearHeight) > paintedTop) {
      nearHeight = paintedTop - nearScrollY;
      nearBottom = paintedTop;
    }
    // sky and background layers above the horizon
    if (clipWidth[10] > 0) {
      setDefaultClip();
      // A positive originY fills the band above the view top, and a negative one fills below 360.
      if (originY > 0) {
        graphics.setColor(skyColor);
        graphics.fillRect(0 - originX, 52 - originY, 640, originY);
      } else if (originY < 0) {
        graphics.setColor(accentColor);
        graphics.fillRect(0 - originX, 360, 640, -originY);
      }
      graphics.clipRect(clipLeft[10], 52, clipWidth[10], 308);
      int farHeight = farBackground.getHeight();
      int farBottom;
      if ((farBottom = farScrollY + farHeight) > paintedTop) {
        farHeight = paintedTop - farScrollY;
        farBottom = paintedTop;
      }
      if (farScrollY > 52) {
        graphics.setColor(skyColor);
        graphics.fillRect(0 - originX, 52, 640, Math.min(farScrollY, paintedTop) - 52);
      }
      if (farBottom < nearBottom) {
        graphics.setColor(horizonFillColor);
        fillClipped(0 - originX, farBottom, 640, nearBottom - farBottom);
      } else {
        farHeight = nearBottom - farScrollY;
      }
      if (farHeight > 0) {
        // The layer is drawn as 640 columns that wrap. With farScrollX 100, columns 0..539 go to x
        // 100 and columns 540..639 go to x 0.
        graphics.drawRegion(farBackground, 0, 0, 640 - farScrollX, farHeight, 0, farScrollX - originX, farScrollY, 0);
        if (farScrollX > 0) {
          graphics.drawRegion(farBackground, 640 - farScrollX, 0, farScrollX, farHeight, 0, -originX, farScrollY, 0);
        }
      }
      if (nearHeight > 0) {
        graphics.drawRegion(nearBackground, 0, 0, 640 - nearScrollX, nearHeight, 0, nearScrollX - originX,
          nearScrollY + paintedTop - nearBottom, 0);
        if (nearScrollX > 0) {
          graphics.drawRegion(nearBackground, 640 - nearScrollX, 0, nearScrollX, nearHeight, 0, -originX,
            nearScrollY + paintedTop - nearBottom, 0);
        }
      }
    }
    // Lane objects are added only while the game is running. The other actors are skipped in modes
    // 2 and 3, and the player is always added.
    if (!gameOver) {
      for (int i = 0; i < trafficCars.length; i++) {
        insertSprite(trafficCars[i]);
      }
    }
    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
      insertSprite(escortCar);
    }
    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
      insertSprite(chaserCar);
    }
    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
      insertSprite(rival);
    }
    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
      insertSprite(pursuer);
    }
    insertSprite(player);
    boolean drawBand = false;
    // A tenth of the road's sideways drift between rows 0 and 3 bends the speed lines with the
    // curve.
    speedLineShift = (sliceX[3] - sliceX[0]) / 10;
    // roadside decorations and objects, back to front
    for (int row = 9; row >= 0; row--) {
      setDefaultClip();
      // Each row is clipped to the span and horizon recorded in the front-to-back pass.
      graphics.clipRect(clipLeft[row], 52, clipWidth[row], clipBottom[row] - 52);
      int seg = sliceSegments[row];
      int x = sliceX[row];
      int y = sliceDepths[row];
      int z = slicePosZ[row];
      int scale = sliceScale[row];
      int fog;
      if (y > fogStartDepth) {
        fog = (y - fogStartDepth << 8) / (10240 - fogStartDepth);
      } else {
        fog = 0;
      }
      // checkered banner on the first segment
      if (seg == 0 && y > 500) {
        // The banner spans heights 500..800 above the road, in 2 bands of 8 alternating black and
        // white cells. The +1 closes gaps left by rounding.
        int top = z + 800;
        int bottom = z + 500;
        int left;
        int right = (left = sliceScreenX[row]) + sliceScreenWidth[row];
        int topY = anchorY - (top * scale >> 12);
        int bottomY = anchorY - (bottom * scale >> 12);
        for (int band = 0; band < 2; band++) {
          int tile = band & 1;
          for (int column = 0; column < 8; column++) {
            if (tile == 0) {
              graphics.setColor(0);
            } else {
              graphics.setColor(16777215);
            }
            fillClipped(((right - left) * column >> 3) + left, ((bottomY - topY) * band >> 1) + topY,
              (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
            tile = tile + 1 & 1;
          }
        }
        graphics.setColor(0);
        graphics.drawLine(left, topY, left, sliceScreenY[row]);
        graphics.drawLine(right, topY, right, sliceScreenY[row]);
      }
      // The nitro bonus is drawn at row 2 so that rows 1 and 0 paint over it.
      if (nitroBonus.visible && row == 2) {
        nitroBonus.render();
      }
      byte flags;
      if ((flags = segmentEdgeFlags[seg]) != 0 && (flags & 0xc0) == 192) {
        if (drawBand) {
          int bandColor;
          if ((seg & 1) == 0) {
            bandColor = evenBandColor;
          } else {
            bandColor = oddBandColor;
          }
          if (fog > 0) {
            bandColor = blendColor(fogColor, bandColor, fog);
          }
          graphics.setColor(bandColor);
        }
        drawBand = true;
        if ((flags & 0x10) != 0) {
          drawBand = false;
        }
      }
      short spriteObj;
      // The top 4 bits of the entry select the kind (0x3000 vector shape, 0x1000 sprite), bit
      // 0x800 mirrors it, and the low 11 bits give its id.
      if ((spriteObj = segmentObjects[seg]) != 0 && y > 500) {
        // vector shapes: colour, rectangle, triangle and line records
        if ((spriteObj & 0xf000) == 12288 && row != 0 && row < 15) {
          boolean mirrored = (spriteObj & 0x800) != 0;
          int shapeId = spriteObj & 0x7ff;
          int shapeColor = 0;
          for (int part = 0; part < groupSizes[shapeId]; part++) {
            short[] data;
            // Record 0 sets a colour from bytes in data[1..3], record 1 is a rectangle, 2 a
            // triangle and 3 a line. Mirroring negates the x offsets.
            if ((data = groupShapes[shapeId][part])[0] == 0) {
              shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
              if (fog != 0) {
                shapeColor = blendColor(fogColor, shapeColor, fog);
              }
            } else if (data[0] == 1) {
              int rectRight;
              int rectLeft;
              if (mirrored) {
                rectLeft = (rectRight = -data[1] + x) - data[3];
              } else {
                rectRight = (rectLeft = data[1] + x) + data[3];
              }
              int rectBottom;
              int rectTop = (rectBottom = data[2] + z) + data[4];
              int sx1 = 320 + (rectLeft * scale >> 12);
              int sx2 = 320 + (rectRight * scale >> 12);
              int sy1 = anchorY - (rectTop * scale >> 12);
              int sy2 = anchorY - (rectBottom * scale >> 12);
              graphics.setColor(shapeColor);
              fillClipped(sx1, sy1, sx2 - sx1, sy2 - sy1);
            } else if (data[0] == 2) {
              // The top bits of each height word pick a row offset (a signed short >> 14 gives
              // -2..1), and the low 13 bits hold the height. A triangle needs all three rows below
              // 10, while a line may use row 10.
              int row1 = row + (data[2] >> 14);
              int row2 = row + (data[4] >> 14);
              int row3 = row + (data[6] >> 14);
              if (row1 < 10 && row2 < 10 && row3 < 10) {
                int scale1 = sliceScale[row1];
                int scale2 = sliceScale[row2];
                int scale3 = sliceScale[row3];
                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int pz1 = (data[2] & 0x1fff) + slicePosZ[row1];
                  int pz2 = (data[4] & 0x1fff) + slicePosZ[row2];
                  int pz3 = (data[6] & 0x1fff) + slicePosZ[row3];
                  int px1;
                  int px2;
                  int px3;
                  if (mirrored) {
                    px1 = -data[1] + sliceX[row1];
                    px2 = -data[3] + sliceX[row2];
                    px3 = -data[5] + sliceX[row3];
                  } else {
                    px1 = data[1] + sliceX[row1];
                    px2 = data[3] + sliceX[row2];
                    px3 = data[5] + sliceX[row3];
                  }
                  int sx1 = 320 + (px1 * scale1 >> 12);
                  int sx2 = 320 + (px2 * scale2 >> 12);
                  int sx3 = 320 + (px3 * scale3 >> 12);
                  int sy1 = anchorY - (pz1 * scale1 >> 12);
                  int sy2 = anchorY - (pz2 * scale2 >> 12);
                  int sy3 = anchorY - (pz3 * scale3 >> 12);
                  graphics.setColor(shapeColor);
                  fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                }
              }
            } else if (data[0] == 3) {
              int row1 = row + (data[2] >> 14);
              int row2 = row + (data[4] >> 14);
              if (row1 <= 10 && row2 <= 10) {
                int scale1 = sliceScale[row1];
                int scale2 = sliceScale[row2];
                if (scale1 != 0 && scale2 != 0) {
                  int pz1 = (data[2] & 0x1fff) + slicePosZ[row1];
                  int pz2 = (data[4] & 0x1fff) + slicePosZ[row2];
                  int px1;
                  int px2;
                  if (mirrored) {
                    px1 = -data[1] + sliceX[row1];
                    px2 = -data[3] + sliceX[row2];
                  } else {
                    px1 = data[1] + sliceX[row1];
                    px2 = data[3] + sliceX[row2];
                  }
                  int sx1 = 320 + (px1 * scale1 >> 12);
                  int sx2 = 320 + (px2 * scale2 >> 12);
                  int sy1 = anchorY - (pz1 * scale1 >> 12);
                  int sy2 = anchorY - (pz2 * scale2 >> 12);
                  graphics.setColor(shapeColor);
                  graphics.drawLine(sx1, sy1, sx2, sy2);
                }
              }
            }
          }
        }
        if ((spriteObj & 0xf000) == 8192 && row < 9) {
          boolean mirrored = (spriteObj & 0x800) != 0;
          int objId = spriteObj & 0x7ff;
          int objX = roadHalfWidth + roadsideOffset;
          short objSize = sceneryWidths[objId];
          if (mirrored) {
            objX = -objX - objSize;
          }
          int edgeX = objX + objSize;
          int screenX = 320 + ((x + edgeX) * scale >> 12);
          int nextScale = sliceScale[row + 1];
          int nextScreenX = 320 + ((sliceX[row + 1] + edgeX) * nextScale >> 12);
          if (nextScreenX <= screenX) {
            int color = blendColor(sceneryColors[objId], 0, sceneryShade);
            if (fog != 0) {
              color = blendColor(fogColor, color, fog);
            }
            graphics.setColor(color);
          }
        }
        if ((spriteObj & 0xf000) == 4096) {
          boolean mirrored = (spriteObj & 0x800) != 0;
          int spriteIndex = spriteObj & 0x7ff;
          short offsetX = sceneryPointX[spriteIndex];
          int spriteType = sceneryPointTypes[spriteIndex] & 0xff;
          int spriteX = offsetX + x;
          int spriteY = sceneryHeights[spriteType] + z;
          // The scale is (840 + fullSizeDepthOffset) / depth in 12 bits, capped at full size. For example,
          // depth 3360 with fullSizeDepthOffset 0 gives 1024, a quarter size.
          drawSprite(spriteType + 10, Math.min(4096, (840 + fullSizeDepthOffset << 12) / y), 320 + (spriteX * scale >> 12),
            anchorY - (spriteY * scale >> 12), mirrored ? 1 : 0);
        }
      }
      // The per-row counts were cleared during projection, so only objects added since then are
      // ticked here, layered between the rows' scenery.
      if (row <= 12) {
        GameObject[] list = rowDrawLists[row];
        short count = rowDrawCounts[row];
        for (int i = 0; i < count; i++) {
          list[i].drawAtRow();
        }
      }
    }
    setDefaultClip();
    // speed lines from the third lap, star streaks from the fourth
    if (!gameOver && player.lap > 1) {
      setDefaultClip();
      graphics.clipRect(1 - originX, 53 - originY, 638, 306);
      for (int line = 0; line < SPEED_LINE_COUNT; line++) {
        int lineDx = Resources.sin[512 - speedLines[line][0] & 0x7ff] << 4;
        int lineDy = Resources.sin[speedLines[line][0] & 0x7ff] << 4;
        int length = (60 - speedLineOffset + speedLines[line][1]) / 10;
        // Lines at segmentPitches 624..1416 use the other colour.
        if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
          graphics.setColor(leftSpeedLineColor);
        } else {
          graphics.setColor(rightSpeedLineColor);
        }
        graphics.drawLine(320 + (lineDx * 20 >> 12), 190 + speedLineOffset + (lineDy * 20 >> 12),
          320 + speedLineShift + (lineDx * length >> 12), 190 + speedLineOffset + (lineDy * length >> 12));
      }
      if (player.lap > 2) {
        // The streak group changes every 2 frames and cycles through 8 groups.
        int group = animFrame >> 1 & 7;
        int[] points = streakGroups[group];
        for (int i = 0; i < points.length; i++) {
          int index = points[i] * 3;
          int startX = streakPoints[index] + player.x - player.lean * 15;
          int startY = streakPoints[index + 1] + player.y;
          int rayEndY = 360 - streakPoints[index + 2];
          int rayEndX;
          if (startY == 125) {
            rayEndX = startX;
          } else {
            // The end point lies on the line from (320, 125) through the start point, extended to
            // rayEndY. A start at y 125 would divide by zero, so that ray stays vertical.
            rayEndX = 320 - ((320 - startX << 12) / (125 - startY) * (125 - rayEndY) >> 12);
          }
          graphics.setColor(14600869);
          graphics.drawLine(startX, startY, rayEndX, rayEndY);
        }
      }
    }
  }
    static final int MODE_TIME_TRIAL = 2;
    static final int MODE_PENALTY_TRIAL = 3;
    static final int MODE_KNOCKOUT = 4;
    static final int MODE_STAKE_RACE = 5;

    private static final int INPUT_COOLDOWN_FRAMES = 12;
    private static boolean branchPending;
    private static int careerLevel;
    private static int alertTimer;
    private static int alertTick;
    private static long holdTime;
    private static int angleA;
    private static int angleB;
    private static int angleC;
    private static int fadeF;
    private static int baseScale;
    static Sprite cursorSprite;
    private static int chargeLevel;
    private static int menuScroll;
    private static boolean menuOpen;
    static int fadeLevel;
    static int baseCenterX;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int trackLength;
    static int lapCount;
    static int viewScale;
    static short[][] roadCurves;
    static int[] trackHeights;
    private static int bonusFlagA;
    private static int bonusFlagB;
    private static int comboA;
    private static int comboB;
    private static int comboC;
    private static boolean knockoutWon;
    private static int optionButtonFrame;
    private static int[][] unlockNotices;
    private static int barWidth;
    private static boolean barFilling;
    private static int cooldown;
    private static boolean actionPending;

    // Inserts a visible object into the draw list of its row, keeping the list sorted by position.
    private static void insertSprite(GameObject drawnObject) {
        if (!drawnObject.active)
            return;

        int vRow;
        // The row is the object's segment relative to sliceSegments[0], wrapped by segmentCount. With
        // segmentCount 100, sliceSegments[0] 97 and segment 2, the raw row is -95 and becomes 5.
        if ((vRow = drawnObject.segment - sliceSegments[0]) < 0)
            vRow += segmentCount;
        // Rows 0 to 8 always qualify. Row 9 takes only objects whose position is before cameraOffset,
        // so the far row is cut at the camera offset.
        if (vRow < 9 || vRow == 9 && drawnObject.position < cameraOffset) {
            if (!drawnObject.isVisibleIn(vRow))
                return;
            int count = rowDrawCounts[vRow];
            GameObject[] objList = rowDrawLists[vRow];
            int spot = 0;
            // When the row's draw list is full, the object is not drawn, but the kind check below
            // still runs.
            if (count < objList.length) {
                // The row list is kept in descending position order. The scan stops at the first
                // entry with a smaller position, so the new object goes in front of it and after
                // any equal ones.
                while (spot < count) {
                    if (objList[spot].position < drawnObject.position)
                        break;
                    spot++;
                }
                // This shifts the tail right by one to open the slot. It only runs when count is
                // below the array length, so the last write stays in bounds.
                for (int k = count; k > spot; k--)
                    objList[k] = objList[k - 1];
                objList[spot] = drawnObject;
                rowDrawCounts[vRow]++;
            }
            // Kinds 0 and 4 are also recorded in the row's rowPlayerTrafficLists list, counted by
            // rowPlayerTrafficCounts, whether or not the draw list had room.
            if (drawnObject.kind == 0 || drawnObject.kind == 4) {
                rowPlayerTrafficLists[vRow][rowPlayerTrafficCounts[vRow]] = drawnObject;
                rowPlayerTrafficCounts[vRow]++;
            }
        }
    }

    private static void resetLevel() {
        focalLength = 128;
        eyeHeight = 1200;
        speedLineOffset = 0;
        dialogOpen = false;
        raceCompleted = false;
        opponentDefeated = false;
        raceTime = takedownCount = rank = lastRank = 0;
        practice = randomRace;
        // A retry or a second race replays the intro from its first step.
        introStep = introTimer = gaugeFillTime = gaugeLevel = 0;

        for (int i = 0; i < 2; i++)
            trafficCars[i].active = false;

        // In modes 2 and 3, the chaser, rival, pursuer and escort cars keep their active
        // flags, and GameObject.resetAll is skipped further down.
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
            chaserCar.active = false;
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
            rival.active = false;
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
            pursuer.active = false;
        nitroBonus.active = false;
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
            escortCar.active = false;
        player.place(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.steering = 0;
        player.active = true;

        GameObject.hitCount = 0;
        GameObject.lastHitIndex = -1;
        cameraHeading = 0;
        baseAngle = 0;
        cameraSegment = player.segment;
        // The camera trails the player by 840 units within a 1024-unit segment. If that goes
        // negative, it borrows from the previous segment: position 100 gives -740, then 284, and
        // cameraSegment wraps from 0 to segmentCount - 1.
        cameraOffset = player.position - 840;
        cameraLateral = player.lateral;
        fadeLevel = 0;
        baseCenterX = 0;
        baseCenterY = 0;
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            if (--cameraSegment < 0)
                cameraSegment += segmentCount;
        }
        farScrollX = 0;
        nearScrollX = 0;
        anchorY = 272;
        bonusLimit = 0;
        // 0x1000 is 1.0 in the 12-bit fixed point shown by the >> 12 below. bonus2 = 0x400 is
        // therefore 0.25.
        GameObject.scaleX = 0x1000;
        GameObject.scaleY = 0x1000;
        short base = baseStats[settings[0]][3];
        // In 12-bit fixed point, total is base × (1 + equippedStatBonuses[4]/4096), so cameraY is 4096
        // divided by that factor. For example, equippedStatBonuses[4] = 4096 makes total twice base and
        // cameraY 2048.
        int total = base + (base * equippedStatBonuses[4] >> 12);
        cameraY = (base << 12) / total;
        bonus2 = 0x400;
        score = 0;
        comboA = 0;
        comboB = 0;
        comboC = 0;
        gameOver = false;
        cameraLateral = player.lateral;
        chargeLevel = 0;
        alertTick = -1;
        alertTimer = 0;
        alive = melodyOn;
        cameraDistance = 16384;
        // maxLevel is fixed at 7 here, so modes without their own branch below get difficulty 7.
        maxLevel = 7;
        for (int idx = 0; idx < 7; idx++) {
            // The first three limits are 30 × viewScale / 128 and the rest 20 × viewScale / 128.
            // With viewScale 128 they are 30 and 20.
            int limit = idx < 3 ? 30 * viewScale >> 7 : 20 * viewScale >> 7;
            GameObject.limits[idx][0] = GameObject.limits[idx][1] = limit;
        }
        if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
            GameObject.resetAll();

        if (gameMode == MODE_STAKE_RACE)
            difficulty = 1;
        else if (gameMode == MODE_PENALTY_TRIAL)
            difficulty = 0;
        else if (gameMode == MODE_TIME_TRIAL)
            difficulty = 3;
        else
            difficulty = maxLevel;
        initSpeedLines();
        resultTimer = 0L;

        for (int a = 0; a < raceTotals.length; a++)
            raceTotals[a] = 0;
        player.state = 0;
        GameObject.direction = 1;
        if (gameMode == MODE_STAKE_RACE) {
            bonusPoints = 20;
        } else if (gameMode == MODE_KNOCKOUT) {
            score = 30000;
            // raceTotals was zeroed just above, so after this raceTotals[13] holds exactly 30000.
            // The zeroing must stay before this block.
            raceTotals[13] += 30000;
            bonus2 = 0x1000;
        } else if (gameMode == MODE_PENALTY_TRIAL) {
            // Modes 2 and 3 start the player at -7168, which is 7 × 1024 units, with state
            // -1 instead of 0.
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            penaltySeconds = 0L;
            player.state = -1;
        } else if (gameMode == MODE_TIME_TRIAL) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            bonusFlagA = 0;
            bonusFlagB = 0;
            message = "";
            messageTimer = 0;
            player.state = -1;
            // The time trial's rank counts down from 3 as its time passes the thresholds.
            rank = 3;
        }
        currentScore = 0;
        isPaused = false;
        bannerTimer = 0;
        animPhase = -1;
        bannerTextId = -1;
        eventQueueIndex = 0;
        for (int b = 0; b < 1; b++)
            pointsPopupTimer[b] = 0;
        pendingBonus = 0;
        bonusTimer = 0;
        comboEventCount = 0;
        // These copy farLayerBaseY and nearLayerBaseY, which this method does not set, so their current
        // values carry over.
        farScrollY = farLayerBaseY;
        nearScrollY = nearLayerBaseY;
        farScrollX = 0;
        nearScrollX = 0;

        GameObject.resetEffects();
        menuScroll = 0;
        menuOpen = false;
        hudRedrawFlags = 0;
        // These segmentPitches copy bonus2, which the mode block may have raised to 0x1000, so they must
        // follow it.
        angleA = bonus2;
        angleC = bonus2;
        angleB = bonus2;
        drawnMax = 0;
        drawnTarget = 0x1000;
        // fadeF copies difficulty, so it has to stay after the per-mode difficulty choice.
        fadeF = difficulty;
        baseScale = 0x400;
        fullSizeDepthOffset = 0;
        resetViewport();
        animFrame = 0;
        anchorX = 0;
        fadeTimer = 0;

        GameObject.flashTimer = 0;
        GameObject.shakeTimer = 0;
        knockoutWon = false;
        hardMode = false;
        // The guard skips this on the first reset. Afterwards unlockNotices is always null.
        if (unlockNotices != null) {
            for (int idx = 0; idx < unlockNotices.length; idx++)
                unlockNotices[idx] = null;
            unlockNotices = null;
        }
    }

    private static void beginChoices(int round) {
        for (int i = 0; i < 10; i++) {
            selections[i] = 0;
            choiceChanged[i] = false;
        }
        activeSlot = 0;
        menuNode = round;
        branchPending = true;
    }

    private static void selectOption(int index) {
        int next;
        // A choiceTree row holds its scene id in column 0 and its option targets from column 3 on.
        // A target of -1 means go back one level.
        if ((next = choiceTree[menuNode][index + 3]) == -1) {
            popChoice();
            return;
        }
        int target = choiceTree[next][0];
        // The current round is pushed on the menuStack stack at activeSlot before moving down, so
        // popChoice can return to it.
        menuStack[activeSlot] = menuNode;
        setScene(target);
        menuNode = next;
        activeSlot++;
    }

    private static void popChoice() {
        // At the root (activeSlot 0), going back does nothing.
        if (activeSlot > 0) {
            activeSlot--;
            menuNode = menuStack[activeSlot];
            branchPending = true;
            setScene(choiceTree[menuNode][0]);
        }
    }

    private static boolean checkNavKeys(int slot, int optionCount,
                                        int decKey, int incKey, boolean wrap) {
        // A negative keyState entry means pressed. This returns true only while branchPending is
        // set and one of the confirm keys 15, 18 or 6 is down.
        if (branchPending && (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0)) {
            if (confirmSoundEnabled) {
                try {
                    // The sound only starts if channel 0 is idle. Exceptions are swallowed so a
                    // sound failure never blocks the confirm.
                    if (!Resources.isPlaying(0))
                        Resources.playSound(7, 0, 1);
                } catch (Exception ex) {
                }
            }
            return true;
        }
        // decKey selects the key pair: 11 or 3 enables keys 11 and 3, and 13 or 5 enables keys 13
        // and 5. Without wrap the selection stays at 0, but choiceChanged is still set.
        if ((decKey == 11 || decKey == 3) && (keyState[11] < 0 || keyState[3] < 0)) {
            if (selections[slot] == 0) {
                if (wrap)
                    selections[slot] = optionCount - 1;
            } else
                selections[slot]--;
            choiceChanged[slot] = true;
        }

        if ((decKey == 13 || decKey == 5) && (keyState[13] < 0 || keyState[5] < 0)) {
            if (selections[slot] == 0) {
                if (wrap)
                    selections[slot] = optionCount - 1;
            } else
                selections[slot]--;
            choiceChanged[slot] = true;
        }

        if ((incKey == 12 || incKey == 9) && (keyState[12] < 0 || keyState[9] < 0)) {
            // Incrementing stops at optionCount - 1 unless wrap is set, in which case it returns
            // to 0.
            if (selections[slot] == optionCount - 1) {
                if (wrap)
                    selections[slot] = 0;
            } else
                selections[slot]++;
            choiceChanged[slot] = true;
        }

        if ((incKey == 14 || incKey == 7) && (keyState[14] < 0 || keyState[7] < 0)) {
            if (selections[slot] == optionCount - 1) {
                if (wrap)
                    selections[slot] = 0;
            } else
                selections[slot]++;
            choiceChanged[slot] = true;
        }
        return false;

    }

    private static void drawTitleScreen() {
        graphics.setColor(0);
        fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (titleImage != null)
            graphics.drawImage(titleImage, 0, 0, 0);
        drawFooter(false);
    }

    private static void drawMenuAnimation() {
        int frames = progressSprite.getFrameCount(0);
        // The animation cycles every 60 frames. Ticks beyond the sprite's frame count show frame
        // 0.
        int tick = animFrame % 60;
        progressSprite.drawAnimationFrame(graphics, 0, tick < frames ? tick : 0, 270, -15, 0);
    }

    private static void drawFooter(boolean highlight) {
        fonts[0].selectPalette(1);
        drawStringAt("\u00a9 2009 EXAMPLE GAMES", 0, 320, 348, 17);
    }

    private static boolean handleAction(int action) {
        boolean handled = false;
        if (action == 0) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                // This cycles through off, 1, 2, 3, off. Leaving level 3 turns the bonus off but
                // keeps volumeLevel at 3.
                if (soundEnabled) {
                    if (++volumeLevel >= 4) {
                        soundEnabled = false;
                        volumeLevel = 3;
                    }
                } else {
                    soundEnabled = true;
                    volumeLevel = 1;
                }
                applyVolume();
                handled = true;
            }
        } else if (action == 1) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                metricUnits = !metricUnits;
                handled = true;
                saveGame();
            }
        } else if (action == 2) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                // The language index wraps modulo 5. Setting fullRedrawPending makes runMessageBox
                // redraw its cached frame and reset its selection.
                if (++languageIndex >= 5)
                    languageIndex -= 5;
                Resources.openPack(new StringBuffer()
                        .append("/3").append(StringTable.languageFiles[languageIndex]).toString());
                Resources.loadStrings(2);
                loadingText = Resources.getTextBytes(2);
                Resources.loadStrings(0);
                Resources.closePack();
                handled = true;
                saveGame();
                fullRedrawPending = true;
            }
        }
        return handled;
    }

    private static void saveGraphics() {
        // Must be paired with restoreGraphics, which puts the previous context back and clears
        // screenGraphics.
        screenGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void restoreGraphics() {
        graphics = screenGraphics;
        screenGraphics = null;
    }

    private static void drawCachedFrame() {
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    private static void drawGradientRect(int x1, int y1, int x2, int y2, int from, int to) {
        int fromR = (from >> 16) & 0xff;
        int fromG = (from >> 8) & 0xff;
        int fromB = from & 0xff;
        int toR = (to >> 16) & 0xff;
        int toG = (to >> 8) & 0xff;
        int toB = to & 0xff;
        for (int row = y1; row <= y2; row++) {
            // t is the row's progress in thousandths. Halfway down, t = 500 gives the average of
            // the two colours for each channel.
            int t = 1000 * (row - y1) / (y2 - y1);
            // The alpha byte is forced to 0xff. Each channel is blended separately and shifted
            // back into place.
            int color = 0xff000000 | ((toR * t + fromR * (1000 - t)) / 1000) << 16
                    | ((toG * t + fromG * (1000 - t)) / 1000) << 8
                    | ((toB * t + fromB * (1000 - t)) / 1000);
            graphics.setColor(color);
            graphics.drawLine(x1, row, x2, row);
        }
    }

    private static void drawPanel(int x, int y, int width, int height, boolean selected) {
        int lightColor = 0xffffff;
        int darkColor = 0x98b0b8;
        int edgeColor = 0x2a606a;
        if (selected) {
            drawGradientRect(x, y, x + width, y + height - 1, 0x000000, edgeColor);
            graphics.setColor(0x000000);
            graphics.drawRect(x, y, width, height);
            return;
        }
        drawGradientRect(x, y, x + width, y + height - 1, lightColor, darkColor);
        graphics.setColor(darkColor);
        graphics.drawRect(x, y, width, height);
    }

    private static boolean loadCarPaint(int itemIndex, int slot) {
        boolean loaded = false;
        Sprite sprite;
        // Despite the name, this returns true when the cache had to be built for the slot, and
        // false when the frame was already cached.
        if ((sprite = sprites[carTable[itemIndex][2]]).moduleImages == null || sprite.moduleImages[slot] == null
                || sprite.moduleImages[slot][0] == null) {
            sprite.cacheModules(slot, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void clearItemCache(int itemIndex) {
        Sprite sprite = sprites[carTable[itemIndex][2]];
        if (sprite.moduleImages == null)
            return;
        for (int i = 0; i <= paintColors[itemIndex].length; i++)
            if (sprite.moduleImages[i] != null)
                sprite.moduleImages[i][0] = null;
    }

    private static boolean runMessageBox(int index) {
        // Entering or fast mode forces slot 1 back to the first choice, whatever index is passed.
        if (enteringState || justResumed)
            selections[1] = 0;
        // The full panel is redrawn through the back context only when the selection changed or
        // fullRedrawPending is set. Other frames just blit backgroundImage.
        if (choiceChanged[index] || fullRedrawPending) {
            if (fullRedrawPending)
                selections[index] = 0;
            fullRedrawPending = false;
            choiceChanged[index] = false;
            saveGraphics();
            setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawTitleScreen();
            graphics.setColor(0xdee3f1);
            graphics.fillRect(0, 137, 640, 198);
            fonts[1].selectPalette(1);
            String wrapped;
            // Screen 34 uses string 244 placed at y 138. Every other screen uses string 5 at y
            // 147.
            if (screenId == 34)
                wrapped = wrapTextString(
                        Resources.getString(244),
                        1, 620);
            else
                wrapped = wrapTextString(
                        Resources.getString(5),
                        1, 620);
            fonts[2].selectPalette(0);
            if (screenId == 34)
                drawWrappedText(wrapped, 1, 320, 138, 17);
            else
                drawWrappedText(wrapped, 1, 320, 147, 17);
            restoreGraphics();
            setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            choiceChanged[index] = false;
        }
        drawCachedFrame();
        for (int i = 0; i < 2; i++) {
            if (selections[index] == i)
                fonts[1].selectPalette(0);
            else
                fonts[1].selectPalette(1);
            // The two buttons are 84 pixels apart, at y 205 and y 289. The arrow follows the same
            // spacing.
            sprites[50].drawFrame(graphics, optionButtonFrame, 320, 205 + i * 84, 3);
            drawTextAt(i == 1 ? 14 : 13, 1, 320, 205 + i * 84, 3);
        }
        drawMenuAnimation();

        drawArrow(true, 193, 205 + selections[index] * 84 - 3, true);
        // Key 19 resets the choice to 0 and reports completion at once, without waiting for the
        // nav confirm.
        if (keyState[19] < 0) {
            selections[index] = 0;
            return true;
        } else
            return checkNavKeys(index, 2, 11, 12, true);
    }

    private static void loadBackgroundImage() {
        int spriteIndex;
        // A negative settings[4] falls back to sprite 32. An already loaded sprite is reused
        // instead of loaded again.
        if (settings[4] >= 0)
            spriteIndex = GameData.entries[settings[4]][1];
        else
            spriteIndex = 32;
        if (sprites != null && sprites[spriteIndex] != null)
            backdrop = sprites[spriteIndex];
        else {
            backdrop = loadSprite(spriteIndex, false, 0, -1);
            backdrop.cacheModules(0, 0, -1, -1);
        }
    }

    private static void drawLoadingScreen() {
        setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0xdee3f1);
        fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (backdrop != null) {
            backdrop.selectPalette(0);
            backdrop.drawFrame(graphics, 0, 0, 310, 0);
        } else {
            // With no backdrop loaded, a negative settings[4] uses spriteTable row 1.
            byte index = settings[4] < 0 ? (byte) 1 : settings[4];
            int spriteIndex = GameData.entries[index][1];
            sprites[spriteIndex].selectPalette(0);
            sprites[spriteIndex].drawFrame(graphics, 0, 0, 310, 0);
        }
        fonts[0].letterSpacing = 0;
        if (hintData != null)
            drawWrappedText(hintData, 0, 320, 110, 3);
        graphics.setColor(0);
        // The outline and track match drawBar's fill: 140 pixels wide starting at x 250, y 174.
        graphics.drawRect(249, 173, 141, 3);
        graphics.setColor(0x484848);
        fillClipped(250, 174, 140, 2);
        fonts[0].selectPalette(0);
        drawText(loadingText, 0, 320, 163, 3);
    }

    private static void drawBar(int x, int y, int value, int max) {
        if (value > 0) {
            graphics.setColor(0xff8a31);
            // The fill width is value × 140 / max. For example, 35 of 100 gives 49 pixels.
            fillClipped(250, 174, value * 140 / max, 2);
        }
    }

    private static void loadHintText() {
        hintData = null;
        // The hint text is chosen at random from the 0x10a to 0x112 range and wrapped at 570
        // pixels.
        hintData = wrapTextBytes(Resources
                .getTextBytes(Resources
                        .random(0x10a, 0x112)),
                0, 570);
    }

    private static void drawHud(Graphics target, String title, int iconIndex,
                                int clearBackground, int bottomY, String leftLabel, String rightLabel,
                                boolean showCenterIcon, boolean showStatusBar) {
        if (clearBackground >= 0) {
            target.setColor(0xffffff);
            target.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 25, 640, bottomY - 25);
        graphics.setColor(0x183038);
        graphics.fillTriangle(0, 25, 0, bottomY, 640, bottomY);
        sprites[34].drawFrame(graphics, 3, 126, bottomY, 0);
        sprites[34].drawFrame(graphics, 3, 190, bottomY, 0);
        sprites[34].drawFrame(graphics, 3, 258, bottomY, 0);
        sprites[34].drawFrame(graphics, 3, 346, bottomY, 0);
        sprites[34].drawFrame(graphics, 1, 501, 0, 0);
        sprites[34].drawFrame(graphics, 1, 413, 0, 0);
        sprites[34].drawFrame(graphics, 1, 345, 0, 0);
        sprites[34].drawFrame(graphics, 1, 283, 0, 0);
        sprites[34].drawFrame(graphics, 1, 128, 0, 0);
        fonts[1].selectPalette(0);
        drawStringAt(title, 1, 320, 12, 3);
        if (iconIndex >= 0)
            sprites[34].drawFrame(graphics, iconIndex, 0, 8, 0);
        if (showCenterIcon)
            sprites[34].drawFrame(graphics, 0, 320, bottomY - 3, 0);
        if (showStatusBar) {
            sprites[34].drawFrame(graphics, 0, 70, 340, 0);
            sprites[34].drawFrame(graphics, 0, 180, 340, 0);
            sprites[34].drawFrame(graphics, 0, 290, 340, 0);
            sprites[34].drawFrame(graphics, 0, 400, 340, 0);
            sprites[34].drawFrame(graphics, 2, 543, 362, 0);
            sprites[34].drawFrame(graphics, 2, 503, 362, 0);
            // The level is capped at 29 so levelXp[levelIndex] stays within the first 30 entries.
            int levelIndex = careerLevel < 30 ? careerLevel : 29;
            // This is the share of XP between the previous and current thresholds, scaled to 640.
            // With thresholds 100 and 200 and progress 150, the width is 320.
            int progressWidth = 640 * (progress - levelXp[levelIndex - 1])
                    / (levelXp[levelIndex] - levelXp[levelIndex - 1]);
            graphics.setColor(0x74929a);
            graphics.fillRect(0, 337, 640, 5);
            graphics.setColor(0);
            graphics.fillRect(1, 338, 638, 3);
            graphics.setColor(0x64dee8);
            graphics.fillRect(1, 338, barWidth - 2, 3);
            // The animated marker sits at the bar's end only while the drawn bar still trails the
            // target width and blinking is on.
            if (barWidth < progressWidth && barFilling) {
                int frames = sprites[34].getFrameCount(0);
                sprites[34].drawAnimationFrame(graphics, 0, animFrame
                                % frames, barWidth, 338,
                        0);
            }
            fonts[1].selectPalette(2);
            drawStringAt(
                    Resources
                            .getString(0xc2),
                    1, 540, 343, 24);
            drawStringAt(String.valueOf(careerLevel), 1, 550, 343, 20);
            fonts[1].selectPalette(2);
            drawStringAt(formatNumber(money), 1, 10, 343, 20);
        }
        drawSoftkeys(leftLabel, null, 0);
    }

    // Returns 0 while undecided, 2 when cancelled, otherwise the highlighted choice.
    private static int showChoiceDialog(String title, int mode, int extraA,
                                        int extraB, int extraC) {
        // Screen 33 uses a taller panel that starts above the top edge.
        if (screenId == 33) {
            graphics.setColor(0xffffff);
            graphics.fillRect(195, -20, 250, 335);
            graphics.setColor(0);
            graphics.fillRect(196, -19, 248, 333);
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(195, 30, 250, 285);
            graphics.setColor(0);
            graphics.fillRect(196, 31, 248, 283);
        }
        fonts[0].selectPalette(1);
        drawWrappedText(title, 0, 320, 40, 17);
        int topPressed = 0;
        int bottomPressed = 0;
        // The top box at y 165 stands for choice 1 and the bottom box at y 235 for choice 2.
        // Pressed boxes are highlighted before the outlines are drawn.
        if (isPressedIn(290, 235, 65, 65))
            bottomPressed = 1;
        if (isPressedIn(290, 165, 65, 65))
            topPressed = 1;
        graphics.setColor(0x4f8394);
        if (topPressed != 0)
            graphics.fillRect(291, 165, 65, 65);
        if (bottomPressed != 0)
            graphics.fillRect(291, 235, 65, 65);
        fonts[0].selectPalette(1);
        if (mode == 0) {
            graphics.setColor(0xffffff);
            graphics.drawRect(290, 165, 65, 65);
            drawTextAt(14, 0, 320, 197, 17);
            graphics.drawRect(290, 235, 65, 65);
            drawTextAt(13, 0, 320, 267, 17);
        } else if (mode == 1) {
            graphics.setColor(0xffffff);
            graphics.drawRect(290, 235, 65, 65);
            drawTextAt(0, 0, 320, 267, 17);
        }
        // In mode 1 touch releases do not set confirmChoice. Key 19 or a bottom-box release still
        // returns 2 below.
        if (mode != 1) {
            if (isReleasedIn(290, 235, 65, 65)) {
                actionPending = true;
                confirmChoice = 2;
            }
            if (isReleasedIn(290, 165, 65, 65)) {
                actionPending = true;
                confirmChoice = 1;
            }
        }
        if (keyState[19] >= 0 && !isReleasedIn(290, 235, 65, 65)) {
            if (keyState[15] >= 0 && keyState[18] >= 0 && keyState[6] >= 0
                    && !isReleasedIn(290, 165, 65, 65)) {
                // Keys 11 and 3 toggle only in mode 0, while keys 12 and 9 toggle in any mode. The
                // toggle 3 - confirmChoice swaps 1 and 2.
                if (mode == 0 && (keyState[11] < 0 || keyState[3] < 0) || keyState[12] < 0
                        || keyState[9] < 0)
                    confirmChoice = 3 - confirmChoice;
                return 0;
            }
            // A confirm key or a top-box release ends the dialog with the highlighted choice, or 2
            // in mode 1, and blocks input for 12 frames.
            actionPending = true;
            confirmPending = false;
            cooldown = INPUT_COOLDOWN_FRAMES;
            if (mode == 1)
                return 2;
            return confirmChoice;
        }
        // Key 19 or a bottom-box release cancels. It has the same 12-frame input cooldown as a
        // confirm.
        actionPending = true;
        confirmPending = false;
        cooldown = INPUT_COOLDOWN_FRAMES;
        return 2;
    }
    private static int menuWindowStart;
    private static int menuWindowSize;
    private static int tierAnimFrame;
    private static int backgroundFrame;
    private static int previewSlideX;


    private static boolean leftHovered;
    private static boolean rightHovered;
    private static boolean leftPressed;

    private static boolean rightPressed;
    private static boolean centerHovered;

    /**
     * Draws the car dealer screen once per frame. The static layer goes into the cached frame
     * only on entry, on a car change, or when shopRedrawPending is set after a purchase. Arrows,
     * preview, price and input are then drawn on top every frame.
     */
    private static void updateCarDealer() {
        int sel = selections[activeSlot];
        if (enteringState || choiceChanged[activeSlot] || shopRedrawPending) {
            // shopRedrawPending is a one-shot request, set after a purchase, to rebuild the static layer
            // on the next frame.
            if (shopRedrawPending) {
                shopRedrawPending = false;
            }
            if (enteringState) {
                // On entry, the cursor starts on the equipped car and that car's stored color.
                selections[activeSlot] = settings[0];
                selections[activeSlot + 1] = equippedUpgrades[selections[activeSlot]][0];
                previewSlideX = 0;
                sel = selections[activeSlot];
            }
            // An unowned car passes the full color count. Otherwise the stored color index is
            // passed in its place.
            int itemCount = paintColors[sel].length;
            if (carStates[selections[activeSlot]] != 0) {
                itemCount = selections[activeSlot + 1];
            }
            loadCarPaint(sel, itemCount);
            saveGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 110, 640, 232);
            sprites[33].drawFrame(graphics, 1, 320, 112, 0);
            graphics.setColor(7893088);
            drawHud(graphics, Resources.getString(183), 6, -1, 110, Resources.getString(2), null, true, true);
            short[] stats = baseStats[selections[activeSlot]];
            fonts[0].selectPalette(1);
            // carStates per car: 0 is locked and shows a hint, 1 can be bought and shows its
            // price, 2 is owned and shows its color swatches and can be equipped.
            if (carStates[sel] == 0) {
                drawTextAt(Resources.getString(7), 0, 320, 35, 17);
                drawTextAt(wrapTextString(Resources.getString(8), 0, 220), 0, 320, 65, 17);
                // The text id comes from trackTable[k][1] for the first k where stakePrizeCars[k] + 1
                // equals sel. If none matches, row 0 is used.
                int priceY = trackTable[0][1];
                for (int k = 0; k < stakePrizeCars.length; k++) {
                    if (stakePrizeCars[k] + 1 == sel) {
                        priceY = trackTable[k][1];
                        break;
                    }
                }
                fonts[0].selectPalette(1);
                drawTextAt(priceY, 0, 320, 50, 17);
            } else {
                int statY = 35;
                for (int k = 0; k < 4; k++) {
                    drawStringDefault(new StringBuffer().append(Resources.getString(StatLabels.textIds[k])).append(":").toString(), 0, 320, statY, 24, false);
                    short statValue = stats[k];
                    if (k == 0) {
                        int unitId = metricUnits ? 21 : 22;
                        int shown;
                        if (!metricUnits) {
                            // Converts with integer truncation, for example 250 gives 153 and 100
                            // gives 61.
                            shown = (statValue * 153) / 250;
                        } else {
                            shown = statValue;
                        }
                        drawStringDefault(new StringBuffer().append(shown).append(" ").append(Resources.getString(unitId)).toString(), 0, 330, statY, 20, false);
                    } else if (k == 2) {
                        // This stat is stored in tenths, for example 37 prints as "3.7".
                        String decimal = new StringBuffer().append(statValue / 10).append(".").append(statValue % 10).toString();
                        drawStringDefault(new StringBuffer().append(decimal).append(" ").append(Resources.getString(k + 22)).toString(), 0, 330, statY, 20, false);
                    } else {
                        drawStringDefault(new StringBuffer().append(statValue).append(" ").append(Resources.getString(k + 22)).toString(), 0, 330, statY, 20, false);
                    }
                    statY += 15;
                }
            }
            sprites[51].drawFrame(graphics, carTable[selections[activeSlot]][4], 180, 50, 0);
            // Each box is 7 px wide on a 10 px pitch, so the row is count * 10 - 3 wide. With 7
            // entries it is 67 px wide and starts at x = 286.
            int startX = (SCREEN_WIDTH - (carCount * 10 - 3)) >> 1;
            for (int k = 0; k < carCount; k++) {
                int color = 5211028;
                int boxX = startX;
                int boxY = 121;
                int boxSize = 7;
                // The equipped car's yellow box takes precedence over the cursor color. Both
                // grow 1 px on every side to 9 x 9.
                if (k == settings[0]) {
                    color = 16776960;
                    boxX--;
                    boxY--;
                    boxSize += 2;
                } else if (k == sel) {
                    color = 5560319;
                    boxX--;
                    boxY--;
                    boxSize += 2;
                } else if (carStates[k] == 0) {
                    color = 6448486;
                }
                graphics.setColor(color);
                graphics.fillRect(boxX, boxY, boxSize, boxSize);
                startX += 10;
            }

            choiceChanged[activeSlot] = false;

            restoreGraphics();
        }
        // Cleared every frame, whether or not the static layer was redrawn, so that at 310 only a
        // color change made by this frame's input handling is seen.
        choiceChanged[activeSlot + 1] = false;
        drawCachedFrame();
        if (isPressedIn(49, 64, 94, 105)) {
            leftHovered = true;
        } else if (isPressedIn(486, 64, 94, 105)) {
            rightHovered = true;
        }
        GloftASP4.canvas.handleArrowTaps(99, 536, 114);
        if (leftHovered) {
            drawHighlightedArrow(false, 99, 112, !confirmPending);
        } else {
            drawArrow(false, 99, 112, !confirmPending);
        }
        if (rightHovered) {
            drawHighlightedArrow(true, 543, 112, !confirmPending);
        } else {
            drawArrow(true, 543, 112, !confirmPending);
        }
        // previewSlideX is not a key code here. It is the preview's horizontal slide offset. It is
        // set to 116 when the car changes and reaches 0 after six frames: 116, 96, 76, 56, 36,
        // 16, then 0.
        int previewX = 320 + previewSlideX;
        int curSel = selections[activeSlot];
        int spriteIdx = carTable[curSel][2];
        int previewPalette = paintColors[curSel].length;
        if (carStates[curSel] != 0) {
            previewPalette = selections[activeSlot + 1];
        }
        sprites[spriteIdx].selectPalette(previewPalette);
        sprites[spriteIdx].drawFrame(graphics, 0, previewX, 267, 0);
        fonts[1].selectPalette(1);
        drawTextAt(wrapTextString(Resources.getString(carTable[selections[activeSlot]][3]), 1, 640), 1, 320, 136, 17);
        // Slide the preview back toward its resting offset of 0 by 20 pixels per frame
        if (previewSlideX < 0) {
            if ((previewSlideX += 20) > 0) {
                previewSlideX = 0;
            }
        } else if (previewSlideX > 0) {
            if ((previewSlideX -= 20) < 0) {
                previewSlideX = 0;
            }
        }
        // The status line is drawn only once the slide has settled.
        if (previewSlideX == 0) {
            if (carStates[selections[activeSlot]] == 0) {
                fonts[1].selectPalette(1);
                drawStringAt(Resources.getString(243), 1, 320, 172, 17);
            } else if (carStates[selections[activeSlot]] == 1) {
                // The blinking label is visible 10 of every 15 frames.
                if (frameCounter % 15 < 10) {
                    fonts[0].selectPalette(1);
                    drawTextAt(317, 0, 320, 156, 17);
                }
                fonts[1].selectPalette(2);
                drawStringAt(new StringBuffer().append(carTable[selections[activeSlot]][7]).append(" $").toString(), 1, 320, 172, 17);
            } else {
                int swatchX = 28;
                for (int k = 0; k < paintColors[selections[activeSlot]].length; k++) {
                    if (k == selections[activeSlot + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(swatchX - 2, 210, 66, 66);
                    }
                    graphics.setColor(paintColors[selections[activeSlot]][k]);
                    graphics.fillRect(swatchX, 212, 62, 62);
                    // After the second swatch an extra 310 px gap leaves room for the preview,
                    // giving x = 28, 98, 478, 548.
                    if (k == 1) {
                        swatchX = swatchX + 70 + 310;
                    } else {
                        swatchX += 70;
                    }
                }
            }
        }
        if (confirmPending) {
            int slotSel = selections[activeSlot];
            int price = carTable[slotSel][7];
            String prompt = Resources.getString(6);
            int promptMode = 0;
            if (money < price) {
                prompt = wrapTextString(Resources.getString(11), 0, 150);
                promptMode = 1;
            }
            // Changes are applied only when the dialog returns 1. A shortfall of funds only
            // switches the prompt to string 11 in mode 1.
            if (showChoiceDialog(prompt, promptMode, 30, 250, 285) == 1) {
                try {
                    // Marks the car owned, moves the price from money to moneySpent, then
                    // persists. Exceptions are swallowed, so the in-memory change stands even if
                    // saving throws.
                    carStates[slotSel] = 2;
                    money -= price;
                    moneySpent += price;
                    saveGame();
                    shopRedrawPending = true;
                } catch (Exception ignored) {}
            }
            if (money >= price) {
                fonts[0].selectPalette(2);
                drawStringDefault(formatNumber(price), 0, 320, 143, 17, false);
                return;
            }
        } else {
            if (checkNavKeys(activeSlot, carTable.length, 13, 14, true)) {
                if (carStates[selections[activeSlot]] != 0) {
                    if (carStates[selections[activeSlot]] == 1) {
                        confirmPending = true;
                        confirmChoice = 1;
                    } else {
                        // Equips the car with its current color, persists, and returns to option
                        // 0.
                        settings[0] = (byte) selections[activeSlot];
                        equippedUpgrades[selections[activeSlot]][0] = (byte) selections[activeSlot + 1];
                        saveGame();
                        selectOption(0);
                    }
                }
            } else if (previewSlideX == 0) {
                // Colors can only be cycled on an owned car, and only once the slide has finished.
                if (carStates[selections[activeSlot]] == 2) {
                    if (checkNavKeys(activeSlot + 1, paintColors[selections[activeSlot]].length, 11, 12, true)) {
                        equippedUpgrades[selections[activeSlot]][0] = (byte) selections[activeSlot + 1];
                        saveGame();
                    }
                }
            }
            if (choiceChanged[activeSlot]) {
                previewSlideX = 116;
                selections[activeSlot + 1] = equippedUpgrades[selections[activeSlot]][0];
            }
            if (choiceChanged[activeSlot] || choiceChanged[activeSlot + 1]) {
                // sel was read at the top of the frame, before this frame's navigation, so this
                // frees the cache entry of the car shown before the change.
                clearItemCache(sel);
                if (choiceChanged[activeSlot + 1]) {
                    loadCarPaint(sel, selections[activeSlot + 1]);
                }
            }
            // Restricts the HUD repaint to the 70 x 64 corner at (570, 296).
            setClipRegion(570, 296, 70, 64);
            drawHud(graphics, Resources.getString(183), 6, -1, 110, Resources.getString(2), null, true, true);
            // A negative keyState entry means the key is down. Key 19 frees the preview cache and
            // leaves the screen.
            if (keyState[19] < 0) {
                clearItemCache(sel);
                popChoice();
            }
        }
    }

    /**
     * Selects an entry of trackTable. Confirming stores it in settings[1] only when its first unlock
     * flag is set.
     */
    private static void drawTierScreen() {
        if (enteringState || choiceChanged[activeSlot + 1]) {
            if (enteringState) {
                // Forces tierAnimFrame back to 0 below, so the intro animation restarts on entry.
                choiceChanged[activeSlot] = true;
                // Mode 26 opens on the stored choice, and every other mode opens on entry 0.
                if (previousScene == 26) {
                    selections[activeSlot] = settings[1];
                } else {
                    selections[activeSlot] = 0;
                }
            }
            saveGraphics();
            drawHud(graphics, Resources.getString(182), 5, 11, 110, Resources.getString(2), null, true, true);
            sprites[34].drawFrame(graphics, 7, 320, 35, 0);
            fonts[1].selectPalette(1);
            drawTextAt(trackTable[selections[activeSlot]][1], 1, 320, 111, 17);
            sprites[35].drawFrame(graphics, trackTable[selections[activeSlot]][4], 35, 203, 0);
            fonts[1].selectPalette(2);
            drawStringAt(Resources.getString(214), 1, 140, 203, 17);
            fonts[1].selectPalette(0);
            drawTextAt(trackTable[selections[activeSlot]][3], 1, 140, 222, 17);
            bannerSprites[selections[activeSlot]].drawFrame(graphics, 0, 291, 203, 0);
            // Locked entries get a black backing box, a lock icon, and a line with the rank index
            // from eventUnlockProgress.
            if (unlockFlags[selections[activeSlot]][0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(245, 248, sprites[34].getFrameWidth(20) + 6, sprites[34].frameHeight(20) + 2);
                sprites[34].drawFrame(graphics, 20, 248, 249, 0);
                fonts[0].selectPalette(0);
                fonts[0].selectPalette(0);
                drawStringDefault(new StringBuffer().append(Resources.getString(274)).append(findRankIndex(eventUnlockProgress[selections[activeSlot]][0])).toString(), 0, 305, 179, 17, false);
            }
            restoreGraphics();
            choiceChanged[activeSlot + 1] = false;
        }
        if (choiceChanged[activeSlot]) {
            tierAnimFrame = 0;
        }
        choiceChanged[activeSlot] = false;
        drawCachedFrame();
        if (isPressedIn(49, 67, 94, 105)) {
            leftHovered = true;
        } else if (isPressedIn(490, 67, 94, 105)) {
            rightHovered = true;
        }
        GloftASP4.canvas.handleArrowTaps(99, 540, 117);
        if (leftHovered) {
            drawHighlightedArrow(false, 99, 112, true);
        } else {
            drawArrow(false, 99, 112, true);
        }
        if (rightHovered) {
            drawHighlightedArrow(true, 543, 112, true);
        } else {
            drawArrow(true, 543, 112, true);
        }
        for (int i = 0; i < trackCount; i++) {
            if (i != selections[activeSlot]) {
                int px = 320 + sprites[34].getFrameModuleX(7, i);
                int py = 35 + sprites[34].getFrameModuleY(7, i);
                int anyOwned = 0;
                // Only a flag of exactly 1 counts as owned for the animated icon. The value 2,
                // written by the stake screen on purchase, does not.
                for (int k = 0; k < unlockFlags[i].length; k++) {
                    if (unlockFlags[i][k] == 1) {
                        anyOwned = 1;
                        break;
                    }
                }
                if (anyOwned != 0) {
                    int frames = sprites[34].getFrameCount(1);
                    sprites[34].drawAnimationFrame(graphics, 1, animFrame % frames, px, py, 0);
                } else if (unlockFlags[i][0] != 0) {
                    sprites[34].drawFrame(graphics, 34, px, py, 0);
                }
            }
        }
        int cur = 0 + selections[activeSlot];
        int curFrames = sprites[48].getFrameCount(cur);
        // Frame 1 of sprites[48] is used for locked entries.
        int hideFlag = (unlockFlags[selections[activeSlot]][0] == 0) ? 1 : 0;
        sprites[48].selectPalette(hideFlag);
        sprites[48].drawAnimationFrame(graphics, cur, tierAnimFrame, 320, 35, 0);
        if (tierAnimFrame < curFrames - 1) {
            tierAnimFrame++;
        }
        // Input is ignored until the intro animation has reached frame 2. If sprites[48] has fewer
        // than three frames for this entry, tierAnimFrame stops below 2 and navigation stays blocked.
        if (tierAnimFrame >= 2) {
            if (checkNavKeys(activeSlot, trackTable.length, 13, 14, true)) {
                if (unlockFlags[selections[activeSlot]][0] != 0) {
                    settings[1] = (byte) selections[activeSlot];
                    selectOption(0);
                }
            }
            // Any navigation key rebuilds the static layer on the next frame. A collection is
            // requested first.
            if (keyState[13] < 0 || keyState[5] < 0 || keyState[14] < 0 || keyState[7] < 0) {
                choiceChanged[activeSlot + 1] = true;
                System.gc();
            }
        }
        // Visible 8 of every 16 frames.
        if (frameCounter % 16 < 8) {
            fonts[1].selectPalette(0);
            drawStringAt(Resources.getString(337), 1, 320, 305, 17);
        }
        setClipRegion(570, 296, 70, 64);
        drawHud(graphics, Resources.getString(182), 5, 11, 110, Resources.getString(2), null, true, true);
        if (keyState[19] < 0) {
            popChoice();
        }
    }

    private static void drawMainMenu() {
        // Entering the key sequence in cheatKeySequence toggles cheat mode
        if (keyState[cheatKeySequence[cheatKeyIndex]] < 0) {
            cheatKeyIndex++;
        } else if (hasReleasedKey()) {
            cheatKeyIndex = 0;
        }
        if (cheatKeyIndex == cheatKeySequence.length) {
            cheatKeyIndex = 0;
            cheatMode = !cheatMode;
        }
        // Index 0 of carStates and column 0 of upgradeStates are left as they are. A car only
        // becomes purchasable (1), not owned (2).
        if (cheatMode && keyState[4] < 0) {
            money = 99999999;
            quickRaceTier = findThresholdIndex(99999999);
            fullRedrawPending = true;
            for (int i = 1; i < carStates.length; i++) {
                if (carStates[i] == 0) {
                    carStates[i] = 1;
                }
            }
            for (int i = 0; i < achievements.length; i++) {
                if (achievements[i] == 0) {
                    achievements[i] = 1;
                }
            }
            for (int i = 0; i < unlockFlags.length; i++) {
                for (int k = 0; k < unlockFlags[i].length; k++) {
                    if (unlockFlags[i][k] == 0) {
                        unlockFlags[i][k] = 1;
                    }
                }
            }
            for (int i = 0; i < upgradeStates.length; i++) {
                for (int k = 1; k < upgradeStates[i].length; k++) {
                    if (upgradeStates[i][k] == 0) {
                        upgradeStates[i][k] = 1;
                    }
                }
            }
        }
        int[] petList;
        if (BackgroundRenderer.isEnabled()) {
            petList = mainMenuItemsExtended;
        } else {
            petList = mainMenuItems;
        }
        if (enteringState || hidden) {
            hidden = false;
            randomRace = false;
            menuWindowStart = 0;
            // The window shows one entry at a time, or none for an empty list. menuWindowStart is its
            // first index.
            if (petList.length > 1) {
                menuWindowSize = 1;

            } else {
                menuWindowSize = petList.length;
            }
            if (BackgroundRenderer.isEnabled()) {
                beginChoices(24);
            } else {
                beginChoices(0);

            }
            sceneStep = 0;
            saveGraphics();
            setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawTitleScreen();
            restoreGraphics();
            fonts[1].selectPalette(1);
            for (int s = menuWindowStart; s < menuWindowStart + menuWindowSize; s++) {
                // Rows are 64 px apart starting at y = 247.
                int py = 247 + ((s - menuWindowStart) << 6);
                if (petList[s] != 178 && petList[s] != 179) {
                    fonts[1].currentPalette = 1;
                } else {
                    fonts[1].currentPalette = 0;
                }
                if (s == selections[0]) {
                    sprites[34].getFrameWidth(0);
                }
                drawTextAligned(petList[s], 1, 320, py, 3, false);
            }
        }
        setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawCachedFrame();
        for (int s = menuWindowStart; s < menuWindowStart + menuWindowSize; s++) {
            int py = 247 + ((s - menuWindowStart) << 6);
            fonts[1].selectPalette(1);
            if (petList[s] == 178 || petList[s] == 179) {
                fonts[1].currentPalette = 0;
            }
            if (isPressedIn(150, 200, 340, 94)) {
                centerHovered = true;
            }
            if (s == selections[0]) {
                if (petList[s] == 178) {
                    if (centerHovered) {
                        fonts[1].currentPalette = 0;
                    } else {
                        fonts[1].currentPalette = 2;
                    }
                } else if (centerHovered) {
                    fonts[1].currentPalette = 0;
                } else {
                    fonts[1].currentPalette = 1;
                }
            }
            sprites[50].drawFrame(graphics, backgroundFrame, 320, py, 3);
            int drawId;
            int rawId;
            // Id 178 is relabelled according to the background variant. Other ids draw as they
            // are.
            if ((rawId = petList[s]) == 178) {
                switch (BackgroundRenderer.getVariant()) {
                    case 0:
                        drawId = 178;
                        break;
                    case 1:
                        drawId = 351;
                        break;
                    case 2:
                        drawId = 350;
                        break;
                    default:
                        drawId = rawId;
                        break;
                }
            } else {
                drawId = rawId;
            }
            drawTextAligned(drawId, 1, 320, py, 3, false);
            if (petList[s] == 178) {
                if (frameCounter % 10 < 5 && BackgroundRenderer.isEnabled() && initialized) {
                    int foundIdx;
                    for (foundIdx = 0; foundIdx < petList.length && 178 != petList[foundIdx]; foundIdx++) {
                    }
                    if (menuWindowStart <= foundIdx && iconImage != null) {
                        graphics.drawImage(iconImage, 302, 279, 0);
                    }
                }
            }
        }
        drawMenuAnimation();
        if (checkNavKeys(0, petList.length, 11, 12, true)) {
            selectOption(selections[0]);
        }
        if (isPressedIn(3, 200, 94, 94)) {
            leftPressed = true;
        }
        if (isPressedIn(543, 200, 94, 94)) {
            rightPressed = true;
        }
        if (leftPressed) {
            drawHighlightedArrow(false, 55, 241, true);
        } else {
            drawArrow(false, 55, 241, true);
        }
        if (rightPressed) {
            drawHighlightedArrow(true, 585, 241, true);
        } else {
            drawArrow(true, 585, 241, true);
        }
        // Touch releases are turned into a press and release of keys 1, 2 or 5 within the same
        // frame.
        if (isReleasedIn(3, 200, 94, 94)) {
            GloftASP4.canvas.keyPressed(1);
            GloftASP4.canvas.keyReleased(1);
            leftPressed = false;
        }
        if (isReleasedIn(543, 200, 94, 94)) {
            GloftASP4.canvas.keyPressed(2);
            GloftASP4.canvas.keyReleased(2);
            rightPressed = false;
        }
        if (isReleasedIn(150, 200, 340, 94)) {
            GloftASP4.canvas.keyPressed(5);
            GloftASP4.canvas.keyReleased(5);
            centerHovered = false;
        }
        // Scrolling moves at most one step per frame. Moving down pulls the window after the
        // selection, and wrapping to 0 resets it to the top. Moving up does the reverse, and
        // wrapping to the last entry shows the final window: with 7 entries and menuWindowSize 1,
        // menuWindowStart becomes 6.
        if (keyState[11] >= 0 && keyState[3] >= 0) {
            if (keyState[12] < 0 || keyState[9] < 0) {
                if (selections[0] >= menuWindowStart + menuWindowSize) {
                    if (menuWindowStart + menuWindowSize < petList.length) {
                        menuWindowStart++;
                    }
                }
                if (selections[0] == 0) {
                    menuWindowStart = 0;
                }
            }
        } else {
            if (selections[0] < menuWindowStart) {
                if (menuWindowStart > 0) {
                    menuWindowStart--;
                }
            }
            if (selections[0] == petList.length - 1) {
                menuWindowStart = petList.length - menuWindowSize;
            }
        }
        if (cheatMode) {
            fonts[1].selectPalette(0);
            drawStringAt("CHEAT MODE", 1, 160, 10, 18);
        }
    }

    /**
     * Lets the player pick one of PriceTable.amounts. Amounts above money are greyed.
     */
    private static void drawStakeScreen() {
        // event row (settings[1]) and column (settings[2]) marked in unlockFlags on purchase
        byte trackRow = settings[1];
        byte eventCol = settings[2];
        if (enteringState) {
            if (enteringState) {
                selections[activeSlot] = 0;
            }
            drawEventList(eventCol);
            sprites[34].drawFrame(graphics, 3, 320, 50, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 640, 22);
            graphics.fillRect(0, 50, 640, 80);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 50, 0, 130, 640, 130);
            sprites[34].drawFrame(graphics, 3, 320, 130, 0);
            sprites[34].drawFrame(graphics, 22, 320, 60, 0);
            int iconX = 174;
            // Icons sit 43 px apart from x = 174, and the cursor at 666 uses the same spacing.
            for (int k = 0; k < PriceTable.amounts.length; k++) {
                if (money < PriceTable.amounts[k]) {
                    sprites[49].selectPalette(1);
                } else {
                    sprites[49].selectPalette(0);
                }
                sprites[49].drawFrame(graphics, k, iconX, 83, 0);
                iconX += 43;
            }
            sprites[34].drawFrame(graphics, 0, 320, 127, 0);
            restoreGraphics();
            choiceChanged[activeSlot] = false;
        }

        drawCachedFrame();
        fonts[0].selectPalette(1);

        fonts[0].selectPalette(1);
        drawStringAt(formatNumber(PriceTable.amounts[selections[activeSlot]]), 0, 320, 132, 17);
        sprites[34].drawFrame(graphics, 23, 43 * selections[activeSlot] + 174, 60, 0);
        if (isPressedIn(49, 82, 94, 105)) {
            leftHovered = true;
        } else if (isPressedIn(493, 82, 94, 105)) {
            rightHovered = true;
        }
        GloftASP4.canvas.handleArrowTaps(99, 543, 132);
        if (leftHovered) {
            drawHighlightedArrow(false, 99, 132, true);
        } else {
            drawArrow(false, 99, 132, true);
        }
        if (rightHovered) {
            drawHighlightedArrow(true, 543, 132, true);
        } else {
            drawArrow(true, 543, 132, true);
        }
        String leftText = Resources.getString(2);
        String rightText = null;
        drawSoftkeys(leftText, rightText, 0);
        if (checkNavKeys(0, PriceTable.amounts.length, 13, 14, true)) {
            // Stores the chosen amount's index. The event moves from 1 to 2 only if it is currently
            // 1.
            settings[3] = (byte) selections[activeSlot];
            money -= PriceTable.amounts[settings[3]];
            if (unlockFlags[trackRow][eventCol] == 1) {
                unlockFlags[trackRow][eventCol] = 2;
            }
            selectOption(0);
        }
        // Step to the previous or next affordable amount, wrapping around
        if (keyState[13] < 0 || keyState[5] < 0) {
            // The search runs only while money is strictly above the current amount, so with
            // exactly enough for the current amount the selection cannot move. The loop stops on
            // returning to the current index, so the selection stays put when nothing else is
            // affordable.
            if (money > PriceTable.amounts[selections[activeSlot]]) {
                for (int k = (selections[activeSlot] + PriceTable.amounts.length - 1) % PriceTable.amounts.length;
                     k != selections[activeSlot];
                     k = (k + PriceTable.amounts.length - 1) % PriceTable.amounts.length) {
                    if (money >= PriceTable.amounts[k]) {
                        selections[activeSlot] = k;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                }
            }
        } else if (keyState[14] < 0 || keyState[7] < 0) {
            if (money > PriceTable.amounts[selections[activeSlot]]) {
                for (int k = (selections[activeSlot] + 1) % PriceTable.amounts.length;
                     k != selections[activeSlot];
                     k = (k + 1) % PriceTable.amounts.length) {
                    if (money >= PriceTable.amounts[k]) {
                        selections[activeSlot] = k;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                }
            }
        }
        if (keyState[19] < 0) {
            popChoice();
        }
    }
    private static boolean resultsRedrawPending;
    private static boolean leveledUp;
    private static long levelUpPanelTime;
    private static int unlockCategory;
    private static int unlockScroll;
    private static int earnedXp;
    private static int barXp;
    private static int dialogChoice;
    private static boolean totalShown;
    private static int pendingRowBits;

    private static void drawEventList(int selected) {
        byte row = settings[1];
        // The background is redrawn only when the screen opens or the active slot's choice
        // changed. Clearing the flag makes later frames skip it.
        if (enteringState || choiceChanged[activeSlot]) {
            saveGraphics();
            drawHud(graphics, Resources.getString(184), 4, 11, 100, Resources.getString(2), null, true, true);
            // A negative scene setting falls back to scene 1.
            byte scene = settings[4] < 0 ? (byte) 1 : settings[4];
            int background = GameData.entries[scene][1];
            sprites[background].selectPalette(0);
            // Clipping to y 339 keeps the background off the bottom 21 rows. The full 640x360 clip
            // is restored right after.
            setClipRegion(0, 0, 640, 339);
            sprites[background].drawFrame(graphics, 0, 0, 320, 0);
            setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            choiceChanged[activeSlot] = false;
            restoreGraphics();
        }

        if (screenId == 33) {
            saveGraphics();
        } else {
            drawCachedFrame();
        }

        // Event icons sit 66 px apart from x 188: the first three at 188, 254 and 320.
        int x = 188;
        for (int i = 0; i < eventData[row].length; ++i) {
            int type = eventData[row][i][0];
            // Flag 0 is locked: a placeholder frame, title string 243 and a hint instead of the
            // record.
            if (unlockFlags[row][i] == 0) {
                sprites[34].drawFrame(graphics, 10, x, 40, 0);
            } else {
                int icon = modeInfo[type][1];
                if (selected == i) {
                    sprites[36].selectPalette(0);
                } else {
                    sprites[36].selectPalette(1);
                }

                sprites[36].drawFrame(graphics, icon, x, 40, 0);
            }

            if (selected == i) {
                sprites[34].drawFrame(graphics, 9, x, 40, 0);
            }

            // Flag 1 adds a badge shown 5 frames out of every 10.
            if (unlockFlags[row][i] == 1 && frameCounter % 10 < 5) {
                sprites[34].drawFrame(graphics, 24, x, 58, 0);
            }

            x += 66;
        }

        int selectedType = eventData[row][selected][0];
        int titleId = unlockFlags[row][selected] == 0 ? 243 : modeInfo[selectedType][0];
        fonts[1].selectPalette(1);
        drawTextAt(titleId, 1, 320, 102, 17);
        if (unlockFlags[row][selected] != 0 && screenId != 33) {
            if (branchPending) {
                // Rotating perspective outline of the selected track
                int prevX = 0;
                int prevY = 0;
                byte[] track = eventTrackOutlines[settings[1]][selections[activeSlot]];

                for (int step = 0; step <= 32; ++step) {
                    // Precedence makes this ((totalMillis >> 7) + step) << 6. Each step moves 64
                    // entries of the 2048-entry cycle masked below, so 32 steps make one full
                    // turn, and the whole outline turns by 64 entries every 128 time units.
                    int angle = (int) (totalMillis >> 7) + step << 6;
                    // Step 32 reads point 0 again, so the last segment closes the outline.
                    int point = step & 0x1f;
                    // The low 5 bits hold a radius of 0..31, turned into 12-bit fixed point and
                    // divided by 12: 24 gives (24 << 12) / 12 = 8192.
                    int radius = ((track[point] & 0x1f) << 12) / 12;
                    // The byte is signed, so the top three bits give -4..3. A value of 2 gives ((2
                    // - 1) << 12) >> 3 = 512.
                    int height = (track[point] >> 5) - 1 << 12 >> 3;
                    int px = radius * Resources.sin[angle & 0x7ff] >> 12;
                    // The offset of 512 is a quarter of the 2048-entry cycle, so depth runs a
                    // quarter turn out of phase with px.
                    int pz = radius * Resources.sin[512 - angle & 0x7ff] >> 12;
                    int py = height + (pz >> 2);
                    // Perspective divide: pz 0 gives 67108864 / 32768 = 2048, and pz 32768 halves
                    // it to 1024, so farther points draw nearer the centre.
                    int scale = 67108864 / (pz + 32768);
                    // With scale 2048 and px 4096, (2048 * 4096 << 5) >> 24 = 16, so the point
                    // lands 16 px right of x 320.
                    int screenX = 320 + (scale * px << 5 >> 12 >> 12);
                    int screenY = 180 - (scale * py << 5 >> 12 >> 12);
                    // Step 0 only sets the first previous point, so 32 segments are drawn.
                    if (step > 0) {
                        // Shade stays between 2048 and 4096, half to full brightness. Scale 2048
                        // gives 2048 + min(2048, 4096) / 2 = 3072, so nearer segments are
                        // brighter.
                        int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) << 11 >> 12);
                        // Each channel of the base colour 251, 210, 45 is multiplied by shade /
                        // 4096, so full shade draws that colour exactly.
                        graphics.setColor((shade * 251 >> 12 << 16) + (shade * 210 >> 12 << 8) + (shade * 45 >> 12));
                        graphics.drawLine(prevX, prevY, screenX, screenY);
                        // Copies offset one pixel down and right make the line about two pixels
                        // thick.
                        graphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
                        graphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
                    }

                    prevX = screenX;
                    prevY = screenY;
                }
            }

            fonts[0].selectPalette(0);

            drawStringDefault(eventData[row][selected][3] + Resources.getString(240), 0, 370, 230, 17, false);
            // -1 means no record is stored.
            if (bestScores[row][selected] != -1) {
                drawStringAt(Resources.getString(241), 0, 370, 255, 17);
                String best = null;
                // The record format depends on event type: 0 shows a rank string, 2 to 5 a time, 1
                // a count with unit string 286. Other types show nothing.
                if (eventData[row][selected][0] == 0) {
                    best = Resources.getString(283 + bestRanks[row][selected]);
                } else if (eventData[row][selected][0] == MODE_KNOCKOUT || eventData[row][selected][0] == MODE_PENALTY_TRIAL || eventData[row][selected][0] == MODE_TIME_TRIAL || eventData[row][selected][0] == MODE_STAKE_RACE) {
                    best = formatTime(bestScores[row][selected], 11);
                } else if (eventData[row][selected][0] == 1) {
                    best = "" + bestScores[row][selected] + " " + Resources.getString(286);
                }

                if (best != null) {
                    drawStringDefault(best, 0, 470, 255, 17, false);
                }
            }
        } else {
            String hint = Resources.getString(274) + findRankIndex(eventUnlockProgress[row][selected]);
            fonts[0].selectPalette(0);
            fonts[0].selectPalette(0);
            drawWrappedText(wrapTextString(hint, 0, 120), 0, 320, 160, 17);
        }

        fonts[1].selectPalette(1);
        drawTextAt(trackTable[row][1], 1, 320, 135, 17);
        // A rank of -1 hides the medal; otherwise the rank selects its palette.
        if (bestRanks[row][selected] != -1) {
            int frameCount = sprites[52].getFrameCount(0);
            int frame;
            // Play the medal animation, then hold the first frame for 20 ticks
            if ((frame = animFrame % (frameCount + 20)) >= frameCount) {
                // With 8 frames the cycle is 28 ticks: 8 animated, then 20 on frame 0.
                frame = 0;
            }

            sprites[52].selectPalette(bestRanks[row][selected]);
            sprites[52].drawAnimationFrame(graphics, 0, frame, 178, 210, 0);
        }

    }

    // Formats milliseconds as mm:ss.hh
    private static String formatTime(long millis, int unused) {
        // 83456 ms gives 01:23.45. Hundredths are truncated, not rounded, and minutes above 99
        // print with three digits.
        int minutes = (int) (millis / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        int hundredths = (int) (millis % 1000L) / 10;
        String text = (minutes < 10 ? "0" : "") + minutes;
        text = text + ":" + (seconds < 10 ? "0" : "") + seconds;
        return text + "." + (hundredths < 10 ? "0" : "") + hundredths;
    }

    // Formats an amount with a space between each group of three digits
    private static String formatNumber(int n) {
        String sign = n < 0 ? "-" : "";
        n = Math.abs(n);
        String result = "";
        int tmp = n;
        int counter = 0;

        while (tmp >= 10) {
            int rest = tmp % 10;
            // A space goes before every third digit from the right. On the first pass tmp equals
            // n, so no space follows the last digit. 1234567 gives "1 234 567 $".
            String space = counter % 3 == 0 && tmp != n ? " " : "";
            result = rest + space + result;
            tmp /= 10;
            ++counter;
        }

        // The leading digit follows the same rule. Numbers below 10 skip the loop, so 5 gives "5
        // $".
        String space = counter % 3 == 0 && tmp != n ? " " : "";
        result = sign + tmp + space + result + " $";
        return result;
    }

    private static void drawScoreboard() {
        if (enteringState) {
            // -1 sets every bit. Bits 0..9 mean a row label still has to be drawn, and bits 16..25
            // mean its value is still counting. Each bit is cleared once its part is drawn.
            pendingRowBits = -1;
            totalShown = false;
            levelUpPanelTime = 0L;
            scoreboardValues[0][0] = 0;

            // Rows 1..8 take their targets from raceTotals through scoreboardRows. Row 0 restarts its
            // count at 0.
            for (int row = 1; row <= 8; ++row) {
                scoreboardValues[row][0] = 0;
                scoreboardValues[row][1] = raceTotals[scoreboardRows[row][2]];
            }

            saveGraphics();
            drawHud(graphics, Resources.getString(191), 15, 11, 62, null, null, false, false);
            int titleId = 282;
            int titleY = 45;
            if (dialogOpen) {
                titleId = 281;
                // The difficulty banner appears outside modes 1, 4 and 5 and moves the title up
                // from y 45 to 30.
                if (gameMode != MODE_KNOCKOUT && gameMode != MODE_STAKE_RACE && gameMode != 1) {
                    int level = difficulty;
                    fonts[2].getFrameWidth(level + 136);
                    int palette = 1;
                    // Difficulty 1 and 2 use palette 0, others palette 1.
                    if (level == 1 || level == 2) {
                        palette = 0;
                    }

                    fonts[2].selectPalette(palette);
                    drawTextAt(level + 320, 2, 320, 47, 17);
                    titleY = 30;
                }
            }

            fonts[1].selectPalette(0);
            drawStringAt(Resources.getString(titleId), 1, 320, titleY, 17);
            restoreGraphics();
        }

        drawCachedFrame();
        fonts[0].selectPalette(0);
        fonts[1].selectPalette(2);

        for (int row = 0; row < 10; ++row) {
            // Precedence: row 9 shows only when gameMode is 5 and dialogOpen holds.
            if (row != 9 || gameMode == MODE_STAKE_RACE && dialogOpen) {
                if ((pendingRowBits & 1 << row) != 0) {
                    saveGraphics();
                    drawTextAligned(row + 324, 0, 20, 73 + row * 20, 20, false);
                    restoreGraphics();
                    pendingRowBits &= ~(1 << row);
                }

                // A value still counting is drawn every frame over the cached image. When it
                // finishes, it is drawn once between saveGraphics and restoreGraphics and its bit
                // is cleared.
                if ((pendingRowBits & 1 << row + 16) != 0) {
                    drawStringAt(formatNumber(scoreboardValues[row + 0][0]), 1, 620, 73 + row * 20, 24);
                }

                // Rows count up one after another; stop at the first still counting
                if (advanceClamped(scoreboardValues[row + 0], scoreboardValues[row + 0][1] / 20)) {
                    saveGraphics();
                    drawStringAt(formatNumber(scoreboardValues[row + 0][0]), 1, 620, 73 + row * 20, 24);
                    restoreGraphics();
                    pendingRowBits &= ~(1 << row + 16);
                } else {
                    break;
                }
            }

            // Reaching row 9 means no earlier row broke out, so the total can show.
            if (row == 9) {
                totalShown = true;
            }
        }

        if (totalShown) {
            fonts[1].selectPalette(0);
            drawStringAt(Resources.getString(247), 1, 20, 300, 20);
            drawStringAt(formatNumber(score), 1, 620, 300, 24);
        }

        if (frameCounter % 16 < 8) {
            fonts[1].selectPalette(0);
            drawStringAt(Resources.getString(337), 1, 320, 325, 17);
        }

        // The first confirm calls advanceClamped on every row with step 0 and shows the total. A
        // confirm after that saves and leaves.
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            if (totalShown) {
                saveGame();
                // A positive earnedXp leads to scene 36. Otherwise scene 37 opens at its first
                // category and page.
                if (earnedXp > 0) {
                    setScene(36);
                } else {
                    setScene(37);
                    unlockCategory = 0;
                    unlockScroll = 0;
                }
            } else {
                for (int row = 0; row < 10; ++row) {
                    advanceClamped(scoreboardValues[row + 0], 0);
                }

                totalShown = true;
            }
        }

    }

    private static void drawResults() {
        // Scene type 2 shifts the totals 35 px right and swaps the rank banner for wrapped text
        // and sprite 31.
        int xTotalOffset = settings[4] == 2 ? 35 : 0;
        if (enteringState || resultsRedrawPending) {
            resultsRedrawPending = false;
            saveGraphics();
            levelUpPanelTime = 0L;
            dialogChoice = 0;
            barFilling = true;
            drawHud(graphics, Resources.getString(191), 15, 11, 62, null, null, false, true);
            if (settings[4] != 2) {
                int rankY = 45;
                if (gameMode != MODE_KNOCKOUT && gameMode != MODE_STAKE_RACE && gameMode != MODE_STAKE_RACE && gameMode != 1) {
                    int diff = difficulty;
                    fonts[2].getFrameWidth(diff + 136);
                    int difficultyPalette = 1;
                    if (diff == 1 || diff == 2) {
                        difficultyPalette = 0;
                    }

                    fonts[2].selectPalette(difficultyPalette);
                    drawTextAt(diff + 320, 2, 320, 47, 17);
                    rankY = 30;
                }

                fonts[0].selectPalette(1);
                drawStringAt(Resources.getString(281), 0, 320, rankY, 17);
            } else {
                fonts[0].selectPalette(1);
                drawWrappedText(wrapTextString(Resources.getString(309), 0, 640), 0, 320, 45, 17);
                setClipRegion(0, 0, 640, 339);
                sprites[31].selectPalette(0);
                sprites[31].drawFrame(graphics, 0, dialogChoice, 350, 0);
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }

            fonts[0].selectPalette(0);
            drawTextAt(307, 0, xTotalOffset + 320, 72, 17);
            // earnedXp is split into digits drawn with font frames 135 + digit, so 0..999 fit.
            // 47 gives frames 139 and 142.
            int hundreds = earnedXp / 100;
            int tens = earnedXp % 100 / 10;
            int ones = earnedXp % 10;
            int hundredsWidth = fonts[2].getFrameWidth(hundreds + 135);
            int tensWidth = fonts[2].getFrameWidth(tens + 135);
            int onesWidth = fonts[2].getFrameWidth(ones + 135);
            fonts[2].selectPalette(1);
            int left;
            if (hundreds > 0) {
                // Digits are centred with 6 px gaps. Without a hundreds digit, hundredsWidth = -6
                // makes tensX equal left, so the formulas below serve both cases.
                left = (SCREEN_WIDTH - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + xTotalOffset;
                fonts[2].drawFrame(graphics, hundreds + 135, left, 95, 0);
            } else {
                left = (SCREEN_WIDTH - (tensWidth + onesWidth + 6) >> 1) + xTotalOffset;
                hundredsWidth = -6;
            }

            int tensX = left + hundredsWidth + 6;
            int onesX = tensX + tensWidth + 6;
            fonts[2].drawFrame(graphics, tens + 135, tensX, 95, 0);
            fonts[2].drawFrame(graphics, ones + 135, onesX, 95, 0);
            // The plus sign sits 6 px left of the first digit.
            drawStringAt("+", 2, left - 6, 100, 24);
            restoreGraphics();
        }

        drawCachedFrame();
        // Counts past 29 reuse the last threshold span, levelXp[28] to levelXp[29].
        int window = careerLevel < 30 ? careerLevel : 29;
        // Target fill in pixels: thresholds 100 and 200 with progress 150 give 640 * 50 / 100 =
        // 320.
        int targetWidth = 640 * (progress - levelXp[window - 1]) / (levelXp[window] - levelXp[window - 1]);
        graphics.setColor(7639706);
        graphics.fillRect(0, 337, 640, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 338, 638, 3);
        graphics.setColor(6610664);
        graphics.fillRect(1, 338, barWidth - 2, 3);
        // The tip sprite shows only during the fill, while the drawn bar is still short of its
        // target.
        if (barWidth < targetWidth && barFilling) {
            int frameCount = sprites[34].getFrameCount(0);
            sprites[34].drawAnimationFrame(graphics, 0, animFrame % frameCount, barWidth, 338, 0);
        }

        // Seven ticks at multiples of 80 divide the 640 px bar into eighths.
        for (int j = 1; j < 8; ++j) {
            graphics.setColor(7639706);
            graphics.fillRect(j * 80, 338, 1, 3);
        }

        fonts[0].selectPalette(0);
        window = careerLevel < 30 ? careerLevel : 29;
        // The label shows the lower threshold plus barXp, not progress itself.
        int currentXp = levelXp[window - 1] + barXp;
        int next = levelXp[window];
        drawStringAt(Resources.getString(307) + ": " + currentXp + "/" + next, 0, xTotalOffset + 320, 300, 17);
        // barFilling is set while the bar fills. Once advanceRankBar returns true and leveledUp
        // holds, the panel with string 308 shows for 12288 time units.
        if (barFilling) {
            if (advanceRankBar() && leveledUp) {
                barFilling = false;
                levelUpPanelTime = 12288L;
            }
        } else if (levelUpPanelTime > 0L) {
            graphics.setColor(0);
            graphics.fillRect(230, 70, 180, 70);
            fonts[0].selectPalette(1);
            drawTextAt(308, 0, 320, 80, 17);
            // Two digits meet at the centre: tens end at 318 and ones start at 322. A single digit
            // is centred alone.
            if (careerLevel >= 10) {
                int tensFrame = 135 + careerLevel / 10;
                int tensX = 320 - fonts[2].getFrameWidth(tensFrame) - 2;
                fonts[2].drawFrame(graphics, tensFrame, tensX, 95, 0);
                int onesFrame = 135 + careerLevel % 10;
                fonts[2].drawFrame(graphics, onesFrame, 322, 95, 0);
            } else {
                int digitFrame = 135 + careerLevel;
                int digitX = SCREEN_WIDTH - fonts[2].getFrameWidth(digitFrame) >> 1;
                fonts[2].drawFrame(graphics, digitFrame, digitX, 95, 0);
            }

            levelUpPanelTime -= deltaTime;
            // Landing exactly on 0 is turned into -1 so the exit check below still fires. An
            // overshoot goes negative directly.
            if (levelUpPanelTime == 0L) {
                levelUpPanelTime = -1L;
            }
        }

        if (frameCounter % 16 < 8) {
            drawStringAt(Resources.getString(337), 1, 320, 260, 17);
        }

        // The first confirm completes the fill at once and either opens the panel or, without
        // leveledUp, leaves. A confirm during the panel cuts it short.
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            updateRank();
            advanceRankBar();
            // Precedence: barFilling || (settings[4] == 2 && dialogChoice < -9).
            if (barFilling || settings[4] == 2 && dialogChoice < -9) {
                dialogChoice = -9;
                barFilling = false;
                if (leveledUp) {
                    levelUpPanelTime = 12288L;
                } else {
                    levelUpPanelTime = -1L;
                }
            } else if (levelUpPanelTime > 0L) {
                levelUpPanelTime = -1L;
            }
        }

        // A negative levelUpPanelTime means leave: rewards, save, then scene 37 with the list reset to
        // its start.
        if (levelUpPanelTime < 0L) {
            checkRankUnlocks();
            saveGame();
            setScene(37);
            unlockCategory = 0;
            unlockScroll = 0;
        }

    }

    private static void openMainMenu() {
        // Loading must reach step 7 before the menu scene opens.
        if (Resources.channels[0] < 7) {
            Resources.stopSound(0);
        }

        setScene(16);
        // Choice setup runs only when not loaded. It starts with set 24 while BackgroundRenderer
        // is active, else set 0.
        if (!randomRace) {
            if (BackgroundRenderer.isEnabled()) {
                beginChoices(24);
            } else {
                beginChoices(0);
            }

            selectOption(1);
        }
    }

    private static void drawUnlockList() {
        // Without a list the menu opens at once. A null category is skipped, and after category 4,
        // the last, the menu opens.
        if (unlockNotices == null) {
            openMainMenu();
        } else if (unlockNotices[unlockCategory] == null) {
            if (unlockCategory == 4) {
                openMainMenu();
            } else {
                ++unlockCategory;
                unlockScroll = 0;
            }

        } else {
            drawHud(graphics, Resources.getString(264), 15, 11, 62, null, null, false, true);
            fonts[1].selectPalette(1);
            drawStringAt(Resources.getString(275), 1, 320, 32, 17);
            drawWrappedText(wrapTextString(Resources.getString(276 + unlockCategory), 1, 640), 1, 320, 50, 17);
            String text = null;
            int textX = 0;
            int textY = 0;
            int align = 0;
            int spriteIndex = 0;
            int frame = 0;
            int imgX = 0;
            int imgY = 0;
            int shown = 0;
            int total = 0;

            // Entries end at the array end or the first -1. All of them count toward total, but
            // only the six from unlockScroll are drawn.
            for (int i = 0; i < unlockNotices[unlockCategory].length && unlockNotices[unlockCategory][i] != -1; ++i) {
                if (i >= unlockScroll && i < unlockScroll + 6) {
                    // Each entry packs two indices: high 16 bits and low 16 bits
                    int hi = unlockNotices[unlockCategory][i] >> 16;
                    int lo = unlockNotices[unlockCategory][i] & 0xffff;
                    // Categories 1 and 3 stack rows 40 px apart using shown. The others draw every
                    // entry at one fixed spot.
                    if (unlockCategory == 0) {
                        text = Resources.getString(trackTable[lo][1]);
                        spriteIndex = lo;
                        frame = 0;
                        textX = 320;
                        textY = 95;
                        align = 17;
                        // Centring: (640 - width) >> 1, so a 200 px banner gets 220 and is then
                        // drawn 50 px further right.
                        imgX = SCREEN_WIDTH - bannerSprites[spriteIndex].getFrameWidth(0) >> 1;
                        imgY = 145;
                    } else if (unlockCategory == 1) {
                        String name = Resources.getString(trackTable[hi][1]);
                        text = name + "\n" + Resources.getString(modeInfo[lo][0]);
                        textX = 180;
                        textY = 95 + shown * 40;
                        align = 20;
                        spriteIndex = 36;
                        frame = modeInfo[lo][1];
                        imgX = 290;
                        imgY = textY;
                    } else if (unlockCategory == 2) {
                        text = Resources.getString(carTable[lo][3]);
                        textX = 320;
                        textY = 160;
                        align = 17;
                        spriteIndex = carTable[lo][2];
                        frame = 0;
                        imgX = 320;
                        imgY = 130;
                    } else if (unlockCategory == 3) {
                        String name = Resources.getString(upgradeTabNames[hi]);
                        text = name + "\n" + Resources.getString(upgradeOptionNames[hi][lo]) + " " + lo;
                        textX = 180;
                        textY = 95 + shown * 40;
                        align = 20;
                        spriteIndex = 36;
                        frame = upgradeTabIcons[hi];
                        imgX = 290;
                        imgY = textY;
                    } else if (unlockCategory == 4) {
                        text = Resources.getString(GameData.entries[lo][0]);
                        textX = 320;
                        textY = 95;
                        align = 17;
                        spriteIndex = GameData.entries[lo][1];
                        frame = 0;
                        imgX = SCREEN_WIDTH - sprites[spriteIndex].getFrameWidth(0) >> 1;
                        imgY = 341;
                    }

                    fonts[0].selectPalette(1);
                    fonts[0].selectPalette(0);
                    drawStringAt(text, 0, textX, textY, align);
                    setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (unlockCategory == 0) {
                        bannerSprites[spriteIndex].selectPalette(0);
                        bannerSprites[spriteIndex].drawFrame(graphics, frame, imgX + 50, imgY, 0);
                    } else {
                        // Images other than banners are clipped above y 337.
                        setClipRegion(0, 0, 640, 337);
                        sprites[spriteIndex].drawFrame(graphics, frame, imgX + 50, imgY, 0);
                    }

                    setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    ++shown;
                }

                ++total;
            }

            // The arrows show when entries lie before the page and when more remain past the six
            // shown.
            if (unlockScroll > 0) {
                sprites[50].drawFrame(graphics, 8, 320, 70, 2);
            }

            if (unlockScroll + 6 < total) {
                sprites[50].drawFrame(graphics, 8, 320, 170, 0);
            }

            if (frameCounter % 16 < 8) {
                drawStringAt(Resources.getString(337), 1, 320, 300, 17);
            }

            // Confirm moves to the next category. After category 4 it opens the menu.
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                if (unlockCategory == 4) {
                    openMainMenu();
                } else {
                    ++unlockCategory;
                    unlockScroll = 0;
                }
            }

            // Keys 11 or 3 scroll back and take priority over 12 or 9, which scroll forward.
            // Paging moves one entry at a time and stops once the last six are shown.
            if (keyState[11] >= 0 && keyState[3] >= 0) {
                if ((keyState[12] < 0 || keyState[9] < 0) && unlockScroll + 6 < total) {
                    ++unlockScroll;
                }
            } else if (unlockScroll > 0) {
                --unlockScroll;
            }

        }
    }
    private static int[] counts;
    private static int letterRow;
    private static int letterCol;
    private static boolean choiceSelected;
    private static boolean autoLoad;

    // Name-entry screen: draws the letter grid, edits the typed text and moves the selection.
    private static void updateNameEntry() {
        int rows = letterGrid.length;
        int columns = letterGrid[0].length;
        // Entering with text already typed means the name is finished, so the screen is left
        // straight away. Otherwise the cursor and text are reset and the static background is
        // drawn once.
        if (enteringState) {
            if (driverName != null && driverName.length() > 0) {
                if (previousScene == 16) {
                    selectOption(0);
                    return;
                }
                popChoice();
                return;
            }
            letterRow = 0;
            letterCol = 0;
            driverName = new String();
            letterGrid[rows - 1][3] = "OK";
            saveGraphics();
            graphics.setColor(0);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts[1].selectPalette(1);
            drawStringAt(Resources.getString(189), 1, 320, 3, 17);
            sprites[34].drawFrame(graphics, 33, 313, 30, 0);
            sprites[34].drawFrame(graphics, 25, 313, 30, 0);
            restoreGraphics();
        }
        drawCachedFrame();
        // Cells are 64 wide with a 10 px gap, so a row spans columns*74 - 10. With 8 columns that
        // is 582, and the rightmost cell starts at (640 - 582) / 2 + 582 - 64 = 547. Columns are
        // then drawn right to left, 74 px apart.
        int gridWidth = columns * 74 - 10;
        int rowStartX;
        int cellX = rowStartX = (SCREEN_WIDTH - gridWidth >> 1) + gridWidth - 64;
        int cellY = 50;
        int cellWidth = 64;
        for (int row = 0; row < rows; row++) {
            for (int col = columns - 1; col >= 0; col--) {
                if (letterGrid[row][col] != null) {
                    if (letterRow == row && letterCol == col) {
                        graphics.setColor(1585208);
                        if (row == rows) {
                            graphics.fillRect(cellX + 128, cellY, cellWidth - 128, 64);
                        } else {
                            graphics.fillRect(cellX, cellY, cellWidth, 64);
                        }
                        fonts[1].selectPalette(1);
                    } else {
                        fonts[1].selectPalette(0);
                    }
                    graphics.setColor(16777215);
                    if (row == rows) {
                        graphics.drawRect(cellX + 128, cellY, cellWidth - 1 - 128, 63);
                    } else {
                        graphics.drawRect(cellX, cellY, cellWidth - 1, 63);
                    }
                    drawStringAt(letterGrid[row][col], 1, cellX + (cellWidth >> 1), cellY + 32, 3);
                    cellWidth = 0;
                } else {
                    // An empty cell makes the next drawn cell to its left 212 wide (148 + 64).
                    // That cell spans its own slot and the two slots to its right, so empty cells
                    // leave room for a wide key.
                    cellWidth = 148;
                }
                cellX -= 74;
                if (row != rows || col < 6) {
                    cellWidth += 64;
                }
            }
            if (row == rows) {
                cellX = rowStartX + 64;
            } else {
                cellX = rowStartX;
            }
            cellWidth = 64;
            cellY += 74;
        }
        fonts[1].selectPalette(1);
        drawStringAt(driverName, 1, 320, 27, 17);
        // Blinking cursor after the typed text
        if (driverName.length() < 8 && frameCounter % 10 < 5) {
            fonts[1].measureSubstring(driverName, 0, driverName.length());
            int textWidth = Sprite.lastWidth;
            int cursorX = (SCREEN_WIDTH - textWidth >> 1) + textWidth + 2;
            int anchor = 20;
            // With no text the cursor is centred (anchor 17, TOP|HCENTER). Otherwise it is placed
            // left-aligned (anchor 20) just after the text.
            if (textWidth <= 0) {
                cursorX = 320;
                anchor = 17;
            }
            drawStringAt("_", 1, cursorX, 30, anchor);
        }
        String leftLabel = Resources.getString(2);
        String rightLabel = null;
        drawSoftkeys(leftLabel, rightLabel, 0);
        // Negative key states count as pressed, and any of three keys activates the selected cell.
        if (keyState[18] < 0 || keyState[15] < 0 || keyState[6] < 0) {
            String key = letterGrid[letterRow][letterCol];
            int textLength = driverName.length();
            if (key.equals("OK")) {
                if (textLength > 0) {
                    // Trimming can never empty the string. A space is only appended after at least
                    // one character, and DEL removes only from the end, so the first character is
                    // never a space.
                    while (driverName.substring(driverName.length() - 1).equals(" ")) {
                        driverName = driverName.substring(0, driverName.length() - 1);
                    }
                    // A failed save is only logged, and the screen still moves on with the trimmed
                    // name.
                    try {
                        saveGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectOption(0);
                }
            } else if (key.equals(" ")) {
                // A space cannot start the name and counts toward the 8-character limit.
                if (textLength > 0 && textLength < 8) {
                    driverName = new StringBuffer().append(driverName).append(" ").toString();
                }
            } else if (key.equals("DEL")) {
                if (textLength > 0) {
                    driverName = driverName.substring(0, textLength - 1);
                }
            } else if (textLength < 8) {
                driverName = new StringBuffer().append(driverName).append(key).toString();
            }
        }
        // Only one direction is handled per frame, checked in the order row up (11/3), row down
        // (12/9), column down (13/5), column up (14/7).
        if (keyState[11] >= 0 && keyState[3] >= 0) {
            if (keyState[12] >= 0 && keyState[9] >= 0) {
                if (keyState[13] >= 0 && keyState[5] >= 0) {
                    if (keyState[14] < 0 || keyState[7] < 0) {
                        letterCol = (letterCol + 1) % columns;
                        moveSelection(1);
                    }
                } else {
                    // Adding columns before subtracting keeps the dividend non-negative, since
                    // Java's % keeps its sign. Column 0 wraps to columns - 1.
                    letterCol = (letterCol + columns - 1) % columns;
                    moveSelection(-1);
                }
            } else {
                // After a row change that lands on an empty cell, the selection slides toward
                // lower columns.
                letterRow = (letterRow + 1) % rows;
                moveSelection(-1);
            }
        } else {
            letterRow = (letterRow + rows - 1) % rows;
            moveSelection(-1);
        }
        // Clearing the text matters. A non-empty leftover would make the next entry leave at once
        // instead of resetting the grid.
        if (keyState[19] < 0) {
            popChoice();
            driverName = null;
        }
    }

    // Steps along the current row past empty cells of the letter grid.
    private static void moveSelection(int c) {
        // Acts only when the current cell is empty, and c is expected to be +1 or -1. If the whole
        // row is empty, the scan comes back to the start and letterCol stays unchanged.
        if (letterGrid[letterRow][letterCol] == null) {
            int length = letterGrid[0].length;
            // Adding length keeps the value non-negative when c is -1.
            int newPos = ((letterCol + length) + c) % length;
            while (newPos != letterCol) {
                if (letterGrid[letterRow][newPos] != null) {
                    letterCol = newPos;
                    return;
                }
                newPos = ((newPos + length) + c) % length;
            }
        }
    }

    // Per-frame update of the current scene.
    private static void updateGameState() {
        System.out.println(new StringBuffer().append("***** s_game_state : ").append(screenId).toString());
        if (cooldown > 0) {
            cooldown--;
        }
        // deltaTime is frameMillis scaled by 4096/1000, so 66 gives 270. Fast mode pins it at 273,
        // about 4096/15.
        if (justResumed) {
            deltaTime = 273;
        } else {
            deltaTime = (frameMillis << 12) / 1000;
        }
        // Scenes numbered 47 and above can be skipped with fast mode or key 18. The skipped scene
        // is kept in resumeScene before switching to scene 43.
        if (screenId >= 47 && (justResumed || keyState[18] < 0)) {
            Resources.stopSound(0);
            resumeScene = screenId;
            setScene(43);
            clearKeys();
        }
        switch (screenId) {
            case 0:
                // This scene does one step per frame, with sceneStep as the step counter: clear,
                // save, wait for sound 0 to end, then leave.
                if (sceneStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (Resources.channels[0] < 7) {
                        Resources.stopSound(0);
                    }
                    sceneStep = (byte) (sceneStep + 1);
                    break;
                } else if (sceneStep == 1) {
                    saveGame();
                    sceneStep = (byte) (sceneStep + 1);
                    break;
                } else if (sceneStep == 2) {
                    if (!Resources.isPlaying(0)) {
                        sceneStep = (byte) (sceneStep + 1);
                        break;
                    }
                    break;
                } else {
                    setScene(-1);
                    break;
                }
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // The first frame only clears the screen; allocation happens on the second.
                if (sceneStep == 1) {
                    GameObject.cache = null;
                    menuScroll = 0;
                    menuOpen = false;
                    dialogOpen = false;
                    raceCompleted = true;
                    sprites = new Sprite[54];
                    fonts = new Sprite[3];
                    // Sprite.tempBuffer and scratchPixels are the same 10000-int array, so writes
                    // through one show through the other.
                    Sprite.tempBuffer = scratchPixels = new int[10000];
                    settings = new byte[6];
                    // carCount must already be set, since it sizes equippedUpgrades.
                    equippedUpgrades = new byte[carCount][9];
                    raceTotals = new int[22];
                    selections = new int[10];
                    choiceChanged = new boolean[10];
                    menuStack = new int[10];
                    branchPending = true;
                    counts = new int[5];
                    equippedStatBonuses = new int[5];
                    languageIndex = -1;
                    Resources.initSound(8, 100);
                    confirmSoundEnabled = false;
                    soundEnabled = false;
                    bestRanks = new byte[6][5];
                    bestScores = new int[6][5];
                    resetGame();
                    initialized = true;
                    Resources.openPack("/4");
                    startupImage = Resources.loadImage(0);
                    Resources.closePack();
                    elapsedTime = 0;
                    setScene(2);
                }
                sceneStep = (byte) (sceneStep + 1);
                break;
            case 2:
                // Loading is spread over frames, one loadingStep step per frame, so the screen
                // keeps redrawing between steps.
                try {
                    setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(16777215);
                    fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(startupImage, (SCREEN_WIDTH - startupImage.getWidth()) >> 1, (SCREEN_HEIGHT - startupImage.getHeight()) >> 1, 20);
                    switch (loadingStep) {
                        case 1:
                            ScreenSetup.init(GloftASP4.midlet, GloftASP4.canvas, SCREEN_WIDTH, SCREEN_HEIGHT);
                            loadData();
                            break;
                        case 2:
                            Resources.openPack("/1");
                            break;
                        case 3:
                            Resources.loadEntries(0, -1, -1);
                            break;
                        case 4:
                            loadGlyphs();
                            Resources.closePack();
                            break;
                        case 5:
                            // Suffix 0 is used while languageIndex is still -1.
                            Resources.openPack(new StringBuffer().append("/3").append(StringTable.languageFiles[languageIndex == -1 ? 0 : languageIndex]).toString());
                            break;
                        case 6:
                            Resources.loadStrings(2);
                            Resources.closePack();
                            break;
                        case 7:
                            bufferGraphics = (backgroundImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT)).getGraphics();
                            break;
                        case 8:
                            Resources.openPack("/5");
                            break;
                        case 9:
                            loadFont(0, 0);
                            fonts[0].cacheModules(0, 0, -1, -1);
                            fonts[0].flush();
                            break;
                        case 10:
                            loadFont(1, 1);
                            fonts[1].cacheModules(0, 0, -1, -1);
                            fonts[1].cacheModules(1, 0, -1, -1);
                            fonts[1].flush();
                            break;
                        case 11:
                            loadBackgroundImage();
                            break;
                    }
                    // elapsedTime adds up deltaTime. After the steps, the screen waits until it
                    // passes 16384, four times 4096.
                    elapsedTime += deltaTime;
                    if (loadingStep <= 13) {
                        loadingStep++;
                        break;
                    } else if (elapsedTime > 16384) {
                        // With languageIndex unset the next scene is 11 and languageIndex becomes 0. Otherwise
                        // the next scene is 12.
                        if (languageIndex == -1) {
                            languageIndex = 0;
                            loadSpriteIntoCache(49, false);
                            loadSpriteIntoCache(50, true);
                            startScene(11, 12);
                            break;
                        }
                        if (languageIndex == -1) {
                            languageIndex = 0;
                        }
                        loadingText = Resources.getTextBytes(2);
                        startScene(12, 14);
                        startupImage = null;
                        break;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            case 10:
                // The first frame after a resume frees the loaded resources and restarts this sequence from step 0.
                if (justResumed) {
                    Resources.closePack();
                    backgroundImage = null;
                    bufferGraphics = null;
                    System.gc();
                    sceneStep = (byte) 0;
                }
                if (sceneStep == 0) {
                    drawLoadingScreen();
                    sceneStep = (byte) (sceneStep + 1);
                } else if (sceneStep == 1) {
                    System.gc();
                    bufferGraphics = (backgroundImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT)).getGraphics();
                    sceneStep = (byte) (sceneStep + 1);
                } else if (sceneStep == 2) {
                    // languageIndex is used directly here and must not be -1.
                    Resources.openPack(new StringBuffer().append("/3").append(StringTable.languageFiles[languageIndex]).toString());
                    Resources.loadStrings(0);
                    Resources.closePack();
                    sceneStep = (byte) (sceneStep + 1);
                } else if (sceneStep == 3) {
                    setScene(18);
                }
                // The bar shows sceneStep out of 4 steps.
                drawBar(320, 175, sceneStep, 4);
                break;
            case 11:
                updateLanguageMenu();
                break;
            case 12:
                if (justResumed) {
                    loadingItem = 0;
                    Resources.closePack();
                    unloadResources();
                    titleImage = null;
                    iconImage = null;
                    System.gc();
                    sceneStep = (byte) 0;
                }
                // Without a backdrop, step 1 first reloads it from pack "/5". With one, loading
                // goes straight to step 2.
                if (sceneStep == 0) {
                    if (backdrop == null) {
                        sceneStep = (byte) 1;
                        break;
                    } else {
                        drawLoadingScreen();
                        sceneStep = (byte) 2;
                        break;
                    }
                } else if (sceneStep == 1) {
                    if (backdrop == null) {
                        Resources.openPack("/5");
                        loadBackgroundImage();
                        Resources.closePack();
                    }
                    drawLoadingScreen();
                    loadingItem = 0;
                    sceneStep = (byte) (sceneStep + 1);
                    break;
                } else if (sceneStep == 2) {
                    // fullRedrawPending drops the backdrop and restarts the gauge from zero.
                    if (fullRedrawPending) {
                        backdrop = null;
                        System.gc();
                        loadingStep = 0;
                        loadingItem = 0;
                        fullRedrawPending = false;
                    }
                    drawBar(320, 175, loadingStep, 39);
                    // A false result means loading goes on next frame.
                    if (!loadMenuStep()) {
                        break;
                    }
                    // Before switching to scene 35, scoreboardValues[0][1] is credited to score, and
                    // score is added to money.
                    if (nextScene == 35) {
                        if (gameMode == MODE_STAKE_RACE) {
                            if (difficulty == 0) {
                                scoreboardValues[0][1] = stakeRewards[settings[1]][1];
                            }
                        } else if (gameMode == MODE_KNOCKOUT) {
                            if (knockoutWon) {
                                scoreboardValues[0][1] = knockoutRewards[settings[1]][1];
                            }
                        } else if (difficulty < 3) {
                            scoreboardValues[0][1] = eventMoney[gameMode][difficulty];
                        }
                        score += scoreboardValues[0][1];
                        money += score;
                        checkScoreUnlocks();
                        int previousProgress = progress;
                        earnedXp = 0;
                        // progress never goes past levelXp[29]. Reaching it increments allyCount
                        // once, and later runs skip this branch entirely.
                        if (previousProgress < levelXp[29]) {
                            if (gameMode == MODE_STAKE_RACE) {
                                if (difficulty == 0) {
                                    earnedXp = stakeRewards[settings[1]][0];
                                }
                            } else if (gameMode == MODE_KNOCKOUT) {
                                if (knockoutWon) {
                                    earnedXp = knockoutRewards[settings[1]][0];
                                }
                            } else if (difficulty < 3) {
                                earnedXp = eventXp[gameMode][difficulty];
                            }
                            // settings[4] == 2 adds a fifth, so 50 becomes 60. Integer division
                            // drops the fraction, so 4 stays 4.
                            if (settings[4] == 2) {
                                earnedXp += earnedXp / 5;
                            }
                            progress += earnedXp;
                            if (progress >= levelXp[29]) {
                                allyCount++;
                                progress = levelXp[29];
                            }
                            checkProgressUnlocks();
                        }
                        saveGame();
                        Resources.playSound(1, 0, 1);
                    } else if (nextScene != 14 && nextScene != 18) {
                        Resources.playSound(0, 0, 1);
                    }
                    // confirmSoundEnabled is set for every target except 14.
                    if (nextScene != 14) {
                        confirmSoundEnabled = true;
                    }
                    clearKeys();
                    setScene(nextScene);
                    break;
                } else {
                    break;
                }
            case 13:
                titleImage = null;
                iconImage = null;
                drawLoadingScreen();
                // Step 0 waits for sound 0 to finish, and step 1 unloads and switches scene.
                // prepareLoad runs on every frame of this scene.
                if (sceneStep == 1) {
                    unloadResources();
                    setScene(nextScene);
                    break;
                } else if (!Resources.isPlaying(0)) {
                    sceneStep = (byte) (sceneStep + 1);
                    break;
                } else {
                    break;
                }
            case 14: {
                if (enteringState || justResumed) {
                    selections[0] = 0;
                }
                graphics.setColor(14607345);
                fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                fonts[1].lineSpacing = 1;
                drawWrappedText(wrapTextString(Resources.getTextBytes(12), 1, 640), 1, 320, 130, 3);
                for (int option = 0; option < 2; option++) {
                    // Options sit 84 px apart from y 180, at 180 and 264. The arrow is drawn 3 px
                    // above the selected one.
                    int optionY = (option * 84) + 180;
                    sprites[50].drawFrame(graphics, optionButtonFrame, 320, optionY, 3);
                    if (option == selections[0]) {
                        if (GameScreen.autoLoad) {
                            fonts[1].selectPalette(0);
                        } else {
                            fonts[1].selectPalette(1);
                        }
                    } else {
                        fonts[1].selectPalette(1);
                    }
                    drawWrappedText(wrapTextString(Resources.getTextBytes(option + 13), 1, 640), 1, 320, optionY, 3);
                }
                drawArrow(true, 193, ((selections[0] * 84) + 180) - 3, true);
                if (checkNavKeys(0, 2, 11, 12, true)) {
                    // soundEnabled is true only when the second option is chosen.
                    soundEnabled = selections[0] == 1;
                    applyVolume();
                    Resources.playSound(0, 0, 1);
                    confirmSoundEnabled = true;
                    setScene(15);
                }
                break;
            }
            case 15:
                if (fullRedrawPending) {
                    fullRedrawPending = false;
                }
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawCachedFrame();
                // The prompt blinks with a 512-unit period. It is visible while the low 9 bits are
                // at most 255, half of each period.
                if ((totalMillis & 511) <= 255) {
                    fonts[1].lineSpacing = 1;
                    drawWrappedText(wrapTextString(Resources.getTextBytes(4), 1, 630), 1, 320, 310, 33);
                }
                drawFooter(true);
                drawMenuAnimation();
                if (GameScreen.hasReleasedKey()) {
                    setScene(16);
                }
                break;
            case 16:
                drawMainMenu();
                break;
            case 17:
                if (runMessageBox(DIALOG_SELECTION_SLOT)) {
                    selectOption(selections[DIALOG_SELECTION_SLOT]);
                }
                break;
            case 21:
                updateNameEntry();
                break;
            case 22:
                choiceSelected = false;
                drawCareerHub();
                break;
            case 23:
                drawStatsScreen();
                break;
            case 25:
                drawTierScreen();
                break;
            case 26: {
                if (enteringState) {
                    // On entry, slot 4 is preselected when mode is 33, otherwise slot 0.
                    if (previousScene == 33) {
                        selections[activeSlot] = 4;
                    } else {
                        selections[activeSlot] = 0;
                    }
                }
                drawEventList(selections[activeSlot]);
                if (isPressedIn(49, 42, 94, 105)) {
                    leftHovered = true;
                } else if (isPressedIn(490, 42, 94, 105)) {
                    rightHovered = true;
                }
                GloftASP4.canvas.handleArrowTaps(99, 540, 92);
                if (leftHovered) {
                    drawHighlightedArrow(false, 99, 102, true);
                } else {
                    drawArrow(false, 99, 102, true);
                }
                if (rightHovered) {
                    drawHighlightedArrow(true, 543, 102, true);
                } else {
                    drawArrow(true, 543, 102, true);
                }
                byte trackRow = settings[1];
                int armorIndex = stakePrizeCars[trackRow];
                if (confirmPending) {
                    short lineHeight = fonts[0].moduleHeights[2];
                    showChoiceDialog("", 1, 30, 250, 285);
                    fonts[0].selectPalette(1);
                    int textY = drawWrappedText(wrapTextString(Resources.getTextBytes(9), 0, 150), 0, 320, 120, 17);
                    drawWrappedText(wrapTextString(Resources.getTextBytes(10), 0, 150), 0, 320, (textY + 90) + (lineHeight * 3) + 50, 17);
                    int nameY = textY + 90 + lineHeight;
                    fonts[0].selectPalette(1);
                    drawWrappedText(wrapTextString(Resources.getTextBytes(carTable[armorIndex][3]), 0, 150), 0, 320, nameY + 30, 17);
                } else {
                    if ((frameCounter % 16) < 8) {
                        fonts[1].selectPalette(0);
                        drawStringAt(Resources.getString(337), 1, 320, 305, 17);
                    }
                    // A choice is accepted only when its unlock flag is non-zero. Picking slot 4
                    // while settings[0] differs from armorIndex asks for
                    // confirmation first.
                    if (checkNavKeys(activeSlot, eventData[settings[1]].length, 13, 14, true) && unlockFlags[settings[1]][selections[activeSlot]] != 0) {
                        if (settings[0] != armorIndex && selections[activeSlot] == 4) {
                            confirmPending = true;
                            confirmChoice = 1;
                        } else {
                            settings[2] = (byte) selections[activeSlot];
                            // An entry whose first animation value is 5 leads to option 1 rather
                            // than 0.
                            if (eventData[settings[1]][selections[activeSlot]][0] == MODE_STAKE_RACE) {
                                selectOption(1);
                            } else {
                                selectOption(0);
                            }
                            // The chosen entry's unlock flag is set to 2 once it is taken.
                            unlockFlags[settings[1]][settings[2]] = (byte) 2;
                        }
                    }
                    if (keyState[19] < 0) {
                        popChoice();
                    }
                }
                String leftLabel = Resources.getString(2);
                String rightLabel = null;
                drawSoftkeys(leftLabel, rightLabel, 0);
                break;
            }
            case 27:
                updateCarDealer();
                break;
            case 33:
                drawStakeScreen();
                break;
            default:
                updateOptionsAndUpgradeScenes();
                break;
        }
        // Counts every frame, whatever the scene.
        animFrame++;
    }
    private static int[] optionIds;
    private static int[] textPageIds;
    static int trackPosition;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int cameraZ;
    static int roadWidth;
    static int segmentIndex;
    static int[] segmentOffsets;
    static int maxLevel2;
    private static int upgradeTab;
    private static int slideOffset;
    private static int[][] layoutTable;

    /**
     * Handles screens 18, 29, 30 and 31 and passes any other screenId on to updateResultsAndLoadingScenes.
     */
    private static void updateOptionsAndUpgradeScenes() {
        switch(screenId) {
        case 18: {
            if(enteringState) {
                // Mode 34 opens with entry 2 selected; any other mode opens with entry 0.
                selections[1] = previousScene == 34? 2: 0;
                if(Resources.channels[0] == 0) {
                    Resources.stopSound(0);
                }

                // choiceCount holds the option count used by both loops and by the navigation below.
                choiceCount = (byte)optionIds.length;
                saveGraphics();
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawTitleScreen();
                graphics.setColor(0);
                graphics.fillRect(0, 121, 640, 175);
                fonts[2].currentPalette = 0;
                drawTextAt(174, 1, 320, 131, 3);
                restoreGraphics();
                fullRedrawPending = false;
                choiceChanged[1] = true;
            }

            drawCachedFrame();

            int option;
            int textId;
            for(option = 0; option < choiceCount; ++option) {
                graphics.setColor(2446686);
                graphics.fillRect(0, 146, 640, 125);
                if(isPressedIn(150, 156, 340, 94)) {
                    centerHovered = true;
                }

                if(selections[1] == option) {
                    if(centerHovered) {
                        fonts[1].selectPalette(0);
                    } else {
                        fonts[1].selectPalette(1);
                    }
                } else if(centerHovered) {
                    fonts[1].selectPalette(0);
                } else {
                    fonts[1].selectPalette(1);
                }

                sprites[50].drawFrame(graphics, 15, 323, 203, 3);
                drawTextAt(optionIds[selections[1]], 1, 168, 203, 6);
                // The drawn label width plus font metric 3 is stored per option. The second loop
                // uses it as the x offset where the value text starts.
                optionLabelWidths[option] = Sprite.lastWidth + fonts[0].metrics[3];
            }

            for(option = 0; option < choiceCount; ++option) {
                if(selections[1] == option) {
                    fonts[0].selectPalette(1);
                } else {
                    fonts[0].selectPalette(0);
                    fonts[0].selectPalette(0);
                }

                textId = -1;
                int soundTextId = -1;
                int unitsTextId = -1;
                int languageTextId = -1;
                if(option == 0) {
                    // With the bonus active, the text id is shifted from 17 by volumeLevel.
                    soundTextId = soundEnabled? 17 + volumeLevel: 17;
                } else if(option == 1) {
                    unitsTextId = metricUnits? 21: 22;
                } else if(option == 2) {
                    languageTextId = StringTable.labelIds[languageIndex];
                }

                // The value text is chosen by the current selection. An id of -1 means no value is
                // drawn, as for option 3.
                switch(selections[1]) {
                case 0:
                    textId = soundTextId;
                    break;
                case 1:
                    textId = unitsTextId;
                    break;
                case 2:
                    textId = languageTextId;
                    break;
                case 3:
                    textId = -1;
                    break;
                default:
                    break;
                }

                if(textId != -1) {
                    drawText(Resources.getTextBytes(textId), 1, 168 + optionLabelWidths[option], 203, 6);
                }
            }

            drawMenuAnimation();
            choiceChanged[1] = handleAction(selections[1]);
            if(isPressedIn(3, 156, 94, 94)) {
                leftPressed = true;
            }

            if(isPressedIn(543, 156, 94, 94)) {
                rightPressed = true;
            }

            if(leftPressed) {
                drawHighlightedArrow(false, 55, 197, true);
            } else {
                drawArrow(false, 55, 197, true);
            }

            if(rightPressed) {
                drawHighlightedArrow(true, 585, 197, true);
            } else {
                drawArrow(true, 585, 197, true);
            }

            // A touch release is fed through the canvas as a key press and release pair, so touch
            // takes the same path as the keypad.
            if(isReleasedIn(3, 156, 94, 94)) {
                GloftASP4.canvas.keyPressed(1);
                GloftASP4.canvas.keyReleased(1);
                leftPressed = false;
            }

            if(isReleasedIn(543, 156, 94, 94)) {
                GloftASP4.canvas.keyPressed(2);
                GloftASP4.canvas.keyReleased(2);
                rightPressed = false;
            }

            if(isReleasedIn(150, 156, 340, 94)) {
                GloftASP4.canvas.keyPressed(5);
                GloftASP4.canvas.keyReleased(5);
                centerHovered = false;
                fullRedrawPending = true;
            }

            String backLabel = Resources.getString(2);
            String noLabel = null;
            drawSoftkeys(backLabel, noLabel, 0);
            // Entry 2 loads the background and hint text before scene 10. Entry 3 goes to scene
            // 34, whose message box returns here.
            if(checkNavKeys(1, choiceCount, 11, 12, true)) {
                if(selections[1] == 2) {
                    loadBackgroundImage();
                    loadHintText();
                    setScene(10);
                } else if(selections[1] == 3) {
                    setScene(34);
                }
            }

            if(keyState[19] < 0) {
                popChoice();
            }
            break;
        }
        case 29: {
            if(enteringState) {
                // Mode 22 always opens at the first entry. Any other mode restores the position
                // kept in upgradeTab.
                if(previousScene == 22) {
                    selections[activeSlot] = 0;
                } else {
                    selections[activeSlot] = upgradeTab;
                }

                byte bank = settings[0];
                // previewUpgrades holds a working copy of the 9 entries of the current car.
                for(int slot = 0; slot < 9; ++slot) {
                    previewUpgrades[slot] = equippedUpgrades[bank][slot];
                }
            }

            byte bank = settings[0];
            int neighbour;
            drawTabPage(selections[activeSlot]);
            if(isPressedIn(30, 112, 94, 105)) {
                leftHovered = true;
            } else if(isPressedIn(495, 112, 94, 105)) {
                rightHovered = true;
            }

            GloftASP4.canvas.handleArrowTaps(80, 545, 162);
            if(leftHovered) {
                drawHighlightedArrow(false, 73, 158, true);
            } else {
                drawArrow(false, 73, 158, true);
            }

            if(rightHovered) {
                drawHighlightedArrow(true, 546, 158, true);
            } else {
                drawArrow(true, 546, 158, true);
            }

            // The list has one more entry than upgradeTabIcons. That extra last entry clears upgradeTab
            // and takes option 1 instead of remembering the position.
            if(checkNavKeys(activeSlot, upgradeTabIcons.length + 1, 13, 14, true)) {
                if(selections[activeSlot] != upgradeTabIcons.length) {
                    upgradeTab = selections[activeSlot];
                    selectOption(0);
                } else {
                    upgradeTab = 0;
                    selectOption(1);
                }
            }

            // step the selection and refresh the slot it left, skipping slot 1 when it is unavailable
            if(keyState[13] >= 0 && keyState[5] >= 0) {
                if(keyState[14] < 0 || keyState[7] < 0) {
                    slideOffset = 84;
                    if(selections[activeSlot] != upgradeTabIcons.length) {
                        // Adding 9 - 1 before the modulo keeps the index non-negative: from 0 the
                        // neighbour is 8.
                        neighbour = (selections[activeSlot] + 9 - 1) % 9;
                        // A negative carTable[bank][5] makes slot 1 unselectable, so the
                        // selection hops over it in the direction of travel.
                        if(carTable[bank][5] < 0 && selections[activeSlot] == 1) {
                            selections[activeSlot] = (selections[activeSlot] + 1) % 9;
                        }

                        // The new slot and the one it left are both reloaded from equippedUpgrades, so
                        // their working copies in previewUpgrades start from the stored values.
                        previewUpgrades[selections[activeSlot]] = equippedUpgrades[bank][selections[activeSlot]];
                        previewUpgrades[neighbour] = equippedUpgrades[bank][neighbour];
                    }
                }
            } else {
                slideOffset = -84;
                if(selections[activeSlot] != upgradeTabIcons.length) {
                    neighbour = (selections[activeSlot] + 1) % 9;
                    if(carTable[bank][5] < 0 && selections[activeSlot] == 1) {
                        selections[activeSlot] = (selections[activeSlot] + 9 - 1) % 9;
                    }

                    previewUpgrades[selections[activeSlot]] = equippedUpgrades[bank][selections[activeSlot]];
                    previewUpgrades[neighbour] = equippedUpgrades[bank][neighbour];
                }
            }

            // The slide eases back by 10 per frame and is clamped at zero. From 84 it reaches 4
            // after eight frames and 0 on the ninth.
            if(slideOffset > 0) {
                slideOffset -= 10;
                if(slideOffset < 0) {
                    slideOffset = 0;
                }
            } else if(slideOffset < 0) {
                slideOffset += 10;
                if(slideOffset > 0) {
                    slideOffset = 0;
                }
            }

            String backLabel = Resources.getString(2);
            String noLabel = null;
            drawSoftkeys(backLabel, noLabel, 0);
            if(keyState[19] < 0) {
                popChoice();
            }
            break;
        }
        case 30:
            drawCarUpgrades();
            break;
        case 31:
            // The page is rebuilt only on entry or after a change. Other frames reuse the cached
            // frame.
            if(enteringState || choiceChanged[activeSlot]) {
                if(enteringState) {
                    // A negative stored choice opens the list at 0.
                    if(settings[4] < 0) {
                        selections[activeSlot] = 0;
                    } else {
                        selections[activeSlot] = settings[4];
                    }
                }

                saveGraphics();
                sprites[33].getFrameWidth(0);
                graphics.setColor(0);
                graphics.fillRect(0, 106, 640, 240);
                sprites[33].drawFrame(graphics, 1, 320, 110, 0);
                int spriteId = GameData.entries[selections[activeSlot]][1];
                // Centres the sprite on x 320: a 200-pixel frame starts at 220.
                int spriteX = 320 - (sprites[spriteId].getFrameWidth(0) >> 1);
                sprites[spriteId].selectPalette(0);
                // Entries whose achievement value is 0 draw with palette 1 and show the lock text
                // followed by column 3 of the entry.
                if(achievements[selections[activeSlot]] == 0) {
                    sprites[spriteId].selectPalette(1);
                }

                // The clip to 339 keeps the picture above the bottom strip.
                setClipRegion(0, 0, 640, 339);
                sprites[spriteId].drawFrame(graphics, 0, spriteX, 282, 0);
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawHud(graphics, Resources.getString(186), 12, -1, 101, Resources.getString(2), null, true, true);
                fonts[1].selectPalette(1);
                drawTextAt(GameData.entries[selections[activeSlot]][0], 1, 320, 103, 17);
                fonts[1].selectPalette(2);
                if(achievements[selections[activeSlot]] == 0) {
                    String lockText = Resources.getString(274) + GameData.entries[selections[activeSlot]][3];
                    drawWrappedText(wrapTextString(lockText, 1, 640), 1, 320, 50, 3);
                } else {
                    int descriptionId = GameData.entries[selections[activeSlot]][2];
                    drawWrappedText(wrapTextBytes(Resources.getTextBytes(descriptionId), 1, 640), 1, 320, 50, 3);
                }

                choiceChanged[activeSlot] = false;
                restoreGraphics();
            }

            drawCachedFrame();
            if(isPressedIn(49, 55, 94, 105)) {
                leftHovered = true;
            } else if(isPressedIn(493, 55, 94, 105)) {
                rightHovered = true;
            }

            GloftASP4.canvas.handleArrowTaps(99, 543, 105);
            if(leftHovered) {
                drawHighlightedArrow(false, 99, 103, true);
            } else {
                drawArrow(false, 99, 103, true);
            }

            if(rightHovered) {
                drawHighlightedArrow(true, 543, 103, true);
            } else {
                drawArrow(true, 543, 103, true);
            }

            // Only entries with a non-zero achievement value can be confirmed. The choice is
            // stored in settings[4], marked 2 and saved before leaving.
            if(checkNavKeys(activeSlot, GameData.entries.length, 13, 14, true) && achievements[selections[activeSlot]] != 0) {
                settings[4] = (byte)selections[activeSlot];
                achievements[selections[activeSlot]] = 2;
                saveGame();
                popChoice();
            }

            setClipRegion(570, 296, 70, 64);
            drawHud(graphics, Resources.getString(186), 12, -1, 101, Resources.getString(2), null, true, true);
            if(keyState[19] < 0) {
                popChoice();
            }
            break;
        default:
            updateResultsAndLoadingScenes();
            break;
        }

    }


    /**
     * Handles screens 19, 20 and 34 to 41 and passes the rest on to updatePauseAndIntroScenes.
     */
    private static void updateResultsAndLoadingScenes() {
        switch(screenId) {
        case 19: {
            if(fullRedrawPending) {
                if(enteringState) {
                    selections[0] = 0;
                    if(Resources.channels[0] == 0) {
                        Resources.stopSound(0);
                    }
                }

                choiceChanged[0] = true;
                fullRedrawPending = false;
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                branchPending = false;
            }

            if(choiceChanged[0]) {
                saveGraphics();
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawHud(graphics, Resources.getString(175), 29, -1, 0, Resources.getString(2), null, false, false);
                fonts[0].currentPalette = 1;
                drawWrappedText(wrapTextBytes(Resources.getTextBytes(textPageIds[selections[0]]), 0, 280), 0, 320, 180, 3);
                // The page counter is 1-based: selection 0 of 5 shows "1/5".
                String pageLabel = "" + (selections[0] + 1) + "/" + textPageIds.length;
                drawStringAt(pageLabel, 0, 320, 320, 17);
                restoreGraphics();
                choiceChanged[0] = false;
            }

            drawCachedFrame();
            if(isPressedIn(5, 124, 94, 105)) {
                leftHovered = true;
            } else if(isPressedIn(535, 124, 94, 105)) {
                rightHovered = true;
            }

            GloftASP4.canvas.handleArrowTaps(55, 585, 174);
            // The left arrow is hidden on the first page and the right arrow on the last.
            if(selections[0] != 0) {
                if(leftHovered) {
                    drawHighlightedArrow(false, 55, 174, true);
                } else {
                    drawArrow(false, 55, 174, true);
                }
            }

            if(selections[0] != textPageIds.length - 1) {
                if(rightHovered) {
                    drawHighlightedArrow(true, 585, 174, true);
                } else {
                    drawArrow(true, 585, 174, true);
                }
            }

            checkNavKeys(0, textPageIds.length, 13, 14, false);
            if(keyState[19] < 0) {
                branchPending = true;
                popChoice();
            }

            setClipRegion(570, 296, 70, 64);
            drawHud(graphics, Resources.getString(175), 29, -1, 0, Resources.getString(2), null, false, false);
            break;
        }
        case 20: {
            if(fullRedrawPending) {
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0);
                fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawHud(graphics, Resources.getString(176), 30, -1, 0, Resources.getString(2), null, false, false);
                fullRedrawPending = false;
                if(enteringState) {
                    saveGraphics();
                    setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    restoreGraphics();
                    creditsScroll = -1;
                    creditsStringId = 33;
                    creditsTextPos = 0;
                    creditsText = Resources.getString(creditsStringId);
                    creditsLogoFrames = 0;
                    if(Resources.channels[0] == 0) {
                        Resources.stopSound(0);
                    }

                    // The version is read from the application properties. "0.0.0" is shown when
                    // the property is missing or empty.
                    versionText = GloftASP4.midlet.getAppProperty("MIDlet-Version");
                    if(versionText == null || versionText.length() == 0) {
                        versionText = "0.0.0";
                    }
                }
            }

            // text scrolls upward; a new row of text is drawn each time the scroll crosses a 22-pixel line
            int scroll = (creditsScroll + 5) % 352;
            // scroll advances 5 per frame and wraps at 352, which is 16 rows of 22, so line stays
            // in 0..15. creditsScroll starts at -1, so the first scroll is 4.
            int line = scroll / 22;
            if(creditsLogoFrames > 0) {
                saveGraphics();
                if(creditsLogoFrames == 87) {
                    fillClipped(0, scroll, 640, 87);
                    // Pushing creditsTextPos past the string length makes the next crossing fetch the
                    // next string.
                    creditsTextPos = creditsText.length() + 1;
                    graphics.setColor(16777215);
                    graphics.fillRect(260, scroll, 120, 40);
                    sprites[51].drawFrame(graphics, 14, 320, scroll + fonts[0].metrics[1], 0);
                    // When the block would run past the bottom at 360, the cut-off part is drawn
                    // again at the top, matching the wrap of the scroll.
                    if(scroll + creditsLogoFrames > 360) {
                        int overflow = 360 - scroll - fonts[0].metrics[1];
                        graphics.setColor(0);
                        fillClipped(0, 0, 640, 87 - overflow);
                        graphics.setColor(16777215);
                        fillClipped(260, 0, 120, 40 - overflow);
                        sprites[51].drawFrame(graphics, 14, 320, -overflow, 0);
                    }

                    graphics.setColor(0);
                }

                restoreGraphics();
                --creditsLogoFrames;
            } else if(creditsScroll / 22 != line) {
                // The next string is fetched only after the current one has been laid out across
                // all its rows.
                if(creditsTextPos >= creditsText.length()) {
                    ++creditsStringId;
                    if(creditsStringId <= 170) {
                        creditsText = null;
                        String text = Resources.getString(creditsStringId);
                        // String 34 gets the application version appended.
                        if(creditsStringId == 34) {
                            text = text + versionText;
                        } else if(creditsStringId == 158) {
                            // Id 158 starts an 87-frame block in which no text rows are drawn. The
                            // graphic is painted only on the frame where the count still equals
                            // 87.
                            creditsLogoFrames = 87;
                        }

                        creditsText = text;
                        creditsTextPos = 0;
                    } else if(creditsStringId > 186) {
                        creditsScroll = -1;
                        creditsStringId = 33;
                        creditsTextPos = 0;
                        creditsText = Resources.getString(creditsStringId);
                    }
                }

                saveGraphics();
                int lineY = line * 22;
                fillClipped(0, lineY, 640, 22);
                if(creditsText.length() != 0 && creditsStringId <= 170 && creditsLogoFrames == 0) {
                    int start;
                    // Leading spaces are skipped so a wrapped row does not start blank.
                    for(start = creditsTextPos; start < creditsText.length() && creditsText.charAt(start) == 32; ++start) {
                    }

                    // creditsTextPos becomes the break index for a 630-pixel row. textStart and textEnd
                    // limit drawing to that slice and are reset to -1 right after, so later text
                    // draws in full.
                    creditsTextPos = findLineBreak(creditsText, 0, start, 630);
                    Sprite.textStart = start;
                    Sprite.textEnd = creditsTextPos;
                    fonts[0].selectPalette(1);
                    // A string starting with char 165 uses palette 2, and the marker character
                    // itself is skipped on the string's first row.
                    if(creditsText.charAt(0) == 165) {
                        fonts[0].selectPalette(2);
                        if(Sprite.textStart == 0) {
                            ++Sprite.textStart;
                        }
                    }

                    drawStringAt(creditsText, 0, 320, lineY + fonts[0].metrics[1], 17);
                    Sprite.textStart = -1;
                    Sprite.textEnd = -1;
                    // Steps past the break character so the next row starts after it.
                    ++creditsTextPos;
                }

                restoreGraphics();
            }

            creditsScroll = scroll;
            // The 30..345 band is 315 pixels high. The second copy fills the bottom `visible`
            // rows, and the first copy covers what is left above it.
            if(scroll < 315) {
                setClipRegion(0, 30, 640, 315 - scroll);
                graphics.drawImage(backgroundImage, 0, 30 - scroll - 37, 0);
            }

            int visible = Math.min(scroll, 315);
            setClipRegion(0, 345 - visible, 640, visible);
            graphics.drawImage(backgroundImage, 0, 345 - scroll, 0);
            // Only the softkey corner is repainted each frame. The clip keeps the HUD from
            // overwriting the scrolled content.
            setClipRegion(570, 296, 70, 64);
            drawHud(graphics, Resources.getString(176), 30, -1, 0, Resources.getString(2), null, false, false);
            if(keyState[19] < 0) {
                versionText = null;
                popChoice();
            }
            break;
        }
        case 34:
            // Scene 18 resumes whichever answer is chosen. Only answer 1 resets and saves.
            if(runMessageBox(RESET_CONFIRM_SLOT)) {
                if(selections[RESET_CONFIRM_SLOT] == 1) {
                    resetGame();
                    metricUnits = languageIndex != 0;
                    resetSaveData();
                    saveGame();
                    prepareMode();
                }

                setScene(18);
            }
            break;
        case 35:
            drawScoreboard();
            break;
        case 36:
            drawResults();
            break;
        case 37:
            drawUnlockList();
            break;
        case 38: {
            randomRace = true;
            choiceCount = 0;

            // mark the entries whose requirement is met and pick one of them at random
            int entry;
            // An entry is eligible only when the requirement in its first stage row, column 2, is
            // at most quickRaceTier. choiceCount ends as the number of eligible entries.
            for(entry = 0; entry < trackCount; ++entry) {
                if(eventData[entry][0][2] <= quickRaceTier) {
                    eligibleEvents[entry] = 1;
                    ++choiceCount;
                } else {
                    eligibleEvents[entry] = 0;
                }
            }

            // Picks the n-th eligible entry, counting from 1. With flags 1, 0, 1, 1 and remaining
            // 2, the walk below stops with entry at 3, so randomTrack becomes index 2.
            int remaining = Resources.random(0, choiceCount) + 1;
            entry = 0;

            while(remaining > 0) {
                if(eligibleEvents[entry] == 1) {
                    --remaining;
                }

                ++entry;
            }

            // The walk leaves entry one past the slot that matched, hence the minus one.
            randomTrack = (byte)(entry - 1);
            setScene(39);
            break;
        }
        case 39: {
            // After a random pick, the picked entry is used from stage 0. Otherwise entry and
            // stage come from settings[1] and settings[2].
            int entry = randomRace? randomTrack: settings[1];
            byte stage = randomRace? (byte)0: settings[2];
            if(Resources.channels[0] == 0 || !Resources.isPlaying(0)) {
                Resources.stopSound(0);
                Resources.playSound(7, 0, 1);
            }

            // settings[5] cycles 0, 1, 2, 0.
            settings[5] = (byte)((settings[5] + 1) % 3);
            // In a stage row, column 0 selects the game mode, 5 the stage length, 6 to 8 the item
            // parameters and 9 maxLevel2.
            gameMode = eventData[entry][stage][0];
            eventThresholds[0] = eventData[entry][stage][6];
            eventThresholds[1] = eventData[entry][stage][7];
            eventThresholds[2] = eventData[entry][stage][8];
            // The results table in renderForeground takes its 20000 off these new values once.
            resultsAdjusted = false;
            maxLevel2 = eventData[entry][stage][9];
            helpText = Resources.getTextBytes(modeInfo[gameMode][2]);
            totalLaps = eventData[entry][stage][5];
            loadHintText();
            drawLoadingScreen();
            loadingItem = 0;
            startScene(13, 40);
            break;
        }
        case 40:
            // justResumed restarts loading: sounds stop, resources are freed and the first phase runs
            // again.
            if(justResumed) {
                sceneStep = 0;
                loadingItem = 0;
                Resources.stopSounds();
                releaseAllResources();
                System.gc();
            }

            // Phase 0 draws the loading screen once. Later frames run loadRaceStep and the gauge until
            // loadRaceStep reports completion, then scene 50 starts.
            if(sceneStep == 0) {
                if(loadingItem == 0) {
                    drawLoadingScreen();
                    ++sceneStep;
                    loadingItem = 0;
                }
            } else {
                // fullRedrawPending restarts the gauge and timer at zero for the first loading-step
                // frame.
                if(fullRedrawPending) {
                    System.gc();
                    loadingItem = 0;
                    loadingStep = 0;
                    fullRedrawPending = false;
                }

                drawBar(320, 175, loadingStep, 28);
                if(loadRaceStep()) {
                    setScene(50);
                }
            }
            break;
        case 41:
            drawLoadingScreen();
            // sceneStep only reaches 1 after channel 0 has stopped, so the move on waits for that
            // sound. If raceCompleted is false or randomRace is set, the flow goes to scene 16 with slot,
            // round and first counter cleared; otherwise it goes to scene 35.
            if(sceneStep == 1) {
                releaseAllResources();
                helpText = null;
                if(!raceCompleted || randomRace) {
                    startScene(12, 16);
                    activeSlot = 0;
                    menuNode = 0;
                    menuStack[0] = 0;
                } else {
                    // The crediting (12) and the scoreboard (35) read the race's place as difficulty,
                    // and a knockout win as knockoutWon.
                    difficulty = finishPosition;
                    knockoutWon = opponentDefeated;
                    startScene(12, 35);
                }
            } else if(!Resources.isPlaying(0)) {
                ++sceneStep;
            }
            break;
        default:
            updatePauseAndIntroScenes();
            break;
        }

    }
	private static int menuItems[];
	private static boolean redrawMenu;
	private static boolean resetMenuSelection;
	private static boolean softkeysVisible;
	private static boolean won;
	static boolean keepMusic;
	static int progressStep;
	static int boostAmount;
	private static int gaugeLevel;
	private static int engineRevs;
	private static int launchRevs;
	static int screenLeft;
	private static int cameraRadius;
	static int screenTop;
	static short shortTables[][];
	static int valueTable[];
	private static int introTimer;
	private static int introStep;
	private static int countdownDelay;
	static boolean raceRunning;
	private static int failTimer;
	private static boolean reloadLevel;
	private static boolean reloadAssets;
	private static int buttonFrame;
	private static boolean leftPagePressed;
	private static boolean rightPagePressed;
	private static boolean leftArrowPressed;
	private static boolean rightArrowPressed;
	private static boolean highlightSelection;
	private static int buttonsTop;
	
	private static void updatePauseAndIntroScenes()
	{
		switch(screenId)
		{
		case 42:
		{
			if(justResumed)
			{
				setScene(43);
				clearKeys();
				return;
			}
			// within the first moments after a race the result jingle is used instead of the menu music
			if(resultTimer > 0L && resultTimer < 20480L)
			{
				Resources.loadSound(won ? 5 : 6, 0);
			} else
			if(!keepMusic)
			{
				Resources.loadSound(2 + settings[5], 0);
			}
			boolean musicStarted = true;
			if(!Resources.isPlaying(0))
			{
				if(resultTimer > 0L && resultTimer < 20480L)
				{
					musicStarted = Resources.playSound(won ? 5 : 6, 0, 1);
				} else
				if(!keepMusic)
				{
					musicStarted = Resources.playSound(2 + settings[5], 0, 0);
				}
			}
			// The scene only changes once music is running or was not needed. If playSound fails,
			// the same screen tries again on the next tick.
			if(musicStarted)
			{
				setScene(resumeScene);
				clearKeys();
				return;
			}
			break;
		}

		case 43:
		{
			if(fullRedrawPending)
			{
				if(justResumed || enteringState || sceneChangePending)
				{
					selections[1] = 0;
					selections[0] = 0;
				}
				choiceChanged[0] = true;
			}
			if(justResumed || enteringState)
			{
				renderRoadScene();
				renderForeground();
			}
			setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			fonts[0].selectPalette(1);
			int y = drawDialogBox(7, 0, 2, 1);
			y += 16;
			fonts[2].selectPalette(0);
			drawTextAt(3, 2, 320, y - 6, 3);
			fullRedrawPending = false;
			choiceChanged[0] = true;
			graphics.setColor(2446686);
			graphics.fillRect(0, 100, 640, 175);
			if(choiceChanged[1])
			{
				graphics.fillRect(320, 112 + selections[0] * 26, 320, 26);
			}
			if(isPressedIn(150, 133, 340, 94))
			{
				centerHovered = true;
			}
			boolean panelPressed = centerHovered;
			drawPanel(165, 148, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT, panelPressed);
			int selected = selections[0];
			if(selections[0] == selected)
			{
				if(centerHovered)
				{
					fonts[2].selectPalette(1);
				} else
				{
					fonts[2].selectPalette(0);
				}
			} else
			{
				fonts[2].selectPalette(0);
			}
			// some entries show their current value after the label
			int suffixText = -1;
			if(selected == 2)
			{
				suffixText = soundEnabled ? 13 + volumeLevel : 13;
			} else
			if(selected == 3)
			{
				suffixText = metricUnits ? 29 : 30;
			}
			if(suffixText == -1)
			{
				drawTextAt(menuItems[selected], 2, 320, 180, 3);
			} else
			{
				drawStringAt((new StringBuffer()).append(Resources.getString(menuItems[selected])).append(Resources.getString(suffixText)).toString(), 2, 320, 180, 3);
			}
			choiceChanged[0] = true;
			if(selections[0] == 2)
			{
				choiceChanged[0] = handleAction(0);
				choiceChanged[0] = true;
			} else
			if(selections[0] == 3)
			{
				choiceChanged[0] = handleAction(1);
				choiceChanged[0] = true;
			}
			softkeysVisible = selections[0] != 0;
			selections[1] = selections[0];
			if(isPressedIn(3, 133, 94, 94))
			{
				leftArrowPressed = true;
			}
			if(isPressedIn(543, 133, 94, 94))
			{
				rightArrowPressed = true;
			}
			if(leftArrowPressed)
			{
				drawHighlightedArrow(false, 55, 174, true);
			} else
			{
				drawArrow(false, 55, 174, true);
			}
			if(rightArrowPressed)
			{
				drawHighlightedArrow(true, 585, 174, true);
			} else
			{
				drawArrow(true, 585, 174, true);
			}
			// touch areas are turned into key events
			if(isReleasedIn(3, 133, 94, 94))
			{
				// The press and release are sent as the same key codes the navigation check reads,
				// so touch and keys go through one path.
				GloftASP4.canvas.keyPressed(1);
				GloftASP4.canvas.keyReleased(1);
				leftArrowPressed = false;
			}
			if(isReleasedIn(543, 133, 94, 94))
			{
				GloftASP4.canvas.keyPressed(2);
				GloftASP4.canvas.keyReleased(2);
				rightArrowPressed = false;
			}
			if(isReleasedIn(150, 133, 340, 94))
			{
				GloftASP4.canvas.keyPressed(5);
				GloftASP4.canvas.keyReleased(5);
				centerHovered = false;
				fullRedrawPending = false;
			}
			// Entries 2 and 3 have no action here and only change their toggle. Entries 1, 5 and 6
			// share confirm screen 44, which reads selections[0] to know what to do.
			if(checkNavKeys(0, menuItems.length, 11, 12, true))
			{
				switch(selections[0])
				{
				case 0:
					softkeysVisible = true;
					setScene(42);
					break;

				case 1:
					setScene(44);
					break;

				case 4:
					setScene(46);
					break;

				case 5:
					setScene(44);
					break;

				case 6:
					setScene(44);
					break;

				default:
					break;
				}
			}
			if(keyState[19] < 0)
			{
				setScene(42);
			}
			return;
		}

		case 44:
		{
			if(fullRedrawPending)
			{
				renderRoadScene();
				renderForeground();
				selections[1] = 0;
				choiceChanged[1] = true;
				fullRedrawPending = false;
			}
			setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int y = drawDialogBox(7, 0, 2, -1);
			graphics.setColor(2446686);
			graphics.fillRect(0, 95, 640, 185);
			y += 16;
			if(selections[0] == 5 || selections[0] == 6 || selections[0] == 1)
			{
				fonts[2].selectPalette(0);
				drawTextAt(menuItems[selections[0]], 2, 320, y - 9, 3);
			}
			y += 19;
			fonts[2].selectPalette(0);
			drawTextAt(21, 2, 320, y, 3);
			y += 49;
			listTop = y - 6;
			for(int i = 0; i < 2; i++)
			{
				if(i == selections[1])
				{
					sprites[50].drawFrame(graphics, 0, 195, y - 3 + i * 84, 0);
					if(autoLoad)
					{
						fonts[2].selectPalette(1);
					} else
					{
						fonts[2].selectPalette(0);
					}
				} else
				{
					fonts[2].selectPalette(0);
				}
				sprites[50].drawFrame(graphics, buttonFrame, 320, y + i * 84, 3);
				drawTextAt(i == 0 ? 22 : 23, 2, 320, y + i * 84, 3);
			}

			choiceChanged[1] = false;
			if(keyState[19] < 0)
			{
				setScene(43);
				return;
			}
			if(selections[0] == 1 && selections[1] != 0)
			{
				softkeysVisible = false;
			} else
			{
				softkeysVisible = true;
			}
			if(checkNavKeys(1, 2, 11, 12, true))
			{
				softkeysVisible = true;
				// Button 0 is the cancel button. Every other choice clears the reload flags and
				// result state before leaving.
				if(selections[1] == 0)
				{
					setScene(43);
					return;
				}
				won = false;
				keepMusic = false;
				reloadLevel = true;
				reloadAssets = true;
				if(selections[0] == 5)
				{
					setScene(41);
					return;
				}
				if(selections[0] == 6)
				{
					setScene(0);
					return;
				}
				if(selections[0] == 1)
				{
					resetLevel();
					setScene(50);
					return;
				}
			}
			break;
		}

		case 45:
		{
			if(fullRedrawPending)
			{
				Resources.stopSound(0);
				renderRoadScene();
				renderForeground();
				// The second button starts selected, so confirming at once restarts the level,
				// while button 0 returns to scene 41.
				selections[1] = 1;
				choiceChanged[1] = true;
				fullRedrawPending = false;
			}
			setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int y = drawDialogBox(6, 0, -1, -1);
			y += 16;
			graphics.setColor(14607345);
			graphics.fillRect(0, 106, 640, 158);
			fonts[2].selectPalette(0);
			drawText(wrapTextBytes(Resources.getTextBytes(28), 2, 640), 2, 320, y - 9, 3);
			y += 39;
			listTop = y - 3;
			for(int i = 0; i < 2; i++)
			{
				if(i == selections[1])
				{
					sprites[50].drawFrame(graphics, 0, 195, y - 3 + i * 79, 0);
					fonts[2].selectPalette(1);
				} else
				{
					fonts[2].selectPalette(0);
				}
				sprites[50].drawFrame(graphics, buttonFrame, 320, y + i * 79, 3);
				drawTextAt(i == 0 ? 22 : 23, 2, 320, y + i * 79, 3);
			}

			choiceChanged[1] = false;
			softkeysVisible = selections[1] == 0;
			if(checkNavKeys(1, 2, 11, 12, true))
			{
				softkeysVisible = true;
				if(selections[1] == 0)
				{
					setScene(41);
					return;
				}
				resetLevel();
				setScene(50);
				return;
			}
			break;
		}

		case 46:
		{
			if(fullRedrawPending)
			{
				if(enteringState)
				{
					selections[1] = 0;
				}
				renderRoadScene();
				renderForeground();
				choiceChanged[1] = true;
				fullRedrawPending = false;
			}
			// two pages of text, the page index is kept in selections[1]
			byte text[];
			if(selections[1] == 0)
			{
				text = Resources.getTextBytes(24);
			} else
			{
				text = helpText;
			}
			byte wrapped[] = wrapTextBytes(text, 0, 360);
			// Lines are counted by newline bytes, plus one for the last line.
			int lineCount = 1;
			for(int i = 0; i < wrapped.length; i++)
			{
				if(wrapped[i] == 10)
				{
					lineCount++;
				}
			}

			renderRoadScene();
			// The foreground is redrawn as on a first tick each frame, because the whole page is
			// repainted every update. The flag must be false again before the rest of the page is
			// drawn.
			fullRedrawPending = true;
			renderForeground();
			fullRedrawPending = false;
			setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int y = drawDialogBox(7, 0, 2, -1);
			y += 16;
			fonts[2].selectPalette(0);
			drawTextAt(menuItems[selections[0]], 2, 320, y, 3);
			// Text is centred by half its height, at 26 pixels per line: 4 lines start at y + 52 +
			// 26.
			int textY = y + (lineCount * 26 / 2 + 26);
			fonts[0].selectPalette(1);
			drawWrappedText(wrapped, 0, 320, textY, 3);
			choiceChanged[1] = false;
			sprites[50].cacheModule(9);
			sprites[50].cacheFrame(9);
			graphics.setColor(0);
			if(isPressedIn(5, 124, 94, 105))
			{
				leftPagePressed = true;
			} else
			if(isPressedIn(535, 124, 94, 105))
			{
				rightPagePressed = true;
			}
			GloftASP4.canvas.handleArrowTaps(55, 585, 174);
			// The page index stays in the range 0 to 1. The left arrow is shown only on page 1 and
			// the right arrow only on page 0.
			if(selections[1] >= 1)
			{
				if(leftPagePressed)
				{
					drawHighlightedArrow(false, 55, 174, true);
				} else
				{
					drawArrow(false, 55, 174, true);
				}
			}
			if(selections[1] < 1)
			{
				if(rightPagePressed)
				{
					drawHighlightedArrow(true, 585, 174, true);
				} else
				{
					drawArrow(true, 585, 174, true);
				}
			}
			if((keyState[13] < 0 || keyState[5] < 0) && selections[1] >= 1)
			{
				selections[1]--;
				choiceChanged[1] = true;
			}
			if((keyState[14] < 0 || keyState[7] < 0) && selections[1] < 1)
			{
				selections[1]++;
				choiceChanged[1] = true;
			}
			if(keyState[19] < 0)
			{
				setScene(previousScene);
				return;
			}
			break;
		}

		case 48:
			updateWreckSequence();
			renderRoadScene();
			renderForeground();
			if((failTimer -= deltaTime) <= 0)
			{
				keyState[15] = 0;
				progressStep = 0;
				GameObject.resetAll();
				GameObject.resetEffects();
				if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
				rival.active = false;
				raceRunning = false;
				messageTimer = 819;
				isGameOver = raceStarted = false;
				resumeScene = 47;
				setScene(51);
				int penalty;
				if(settings[4] == 1)
				{
					penalty = 1;
				} else
				{
					// Integer halving, so 7 coins lose 3. Stats 14 drops by the same amount and
					// stats 15 counts the failures.
					penalty = score / 2;
				}
				score -= penalty;
				raceTotals[14] -= penalty;
				raceTotals[15]++;
				return;
			}
			break;

		case 50:
		{
			if(introStep >= 3)
			{
				// Steps 0 to 2 advance once per tick without using the timer. The timer only runs
				// from the camera swing onwards.
				introTimer += deltaTime;
			}
			GameObject.tickAll(deltaTime);
			int overlayFrame = -1;
			// Both values are forced on every tick of the intro. countdownDelay only becomes 3000
			// on the tick that leaves for scene 47.
			countdownDelay = 0;
			player.speed = 200;
			// start sequence: camera swing, gauge fill, then the countdown frames 9, 8 and 7
			introDone:
			{
				finalCount:
				{
					// Cases 5 and 6 leave only this switch and so fall into the frame 8 step
					// below, while case 7 jumps straight to the frame 7 step. Each countdown step
					// waits until introTimer passes 2457, and the next step's code runs on that
					// same tick with the timer back at 0.
					switch(introStep)
					{
					case 0:
						countdownDelay = 0;
						introStep++;
						engineRevs = 1024;
						break introDone;

					case 1:
					{
						if(Resources.isPlaying(0))
						{
							Resources.stopSound(0);
						}
						Resources.playSound(2 + settings[5], 0, 0);
						introStep++;
						break introDone;
					}

					case 2:
						introStep++;
						introTimer = 0;
						break introDone;

					case 3:
					{
						cameraRadius = 400;
						int progress;
						// Progress runs from 0 to 4096 over 6144 timer units, and the camera eases
						// in quadratically from 1200 to 400. At introTimer 3072, progress is 2048
						// and the remainder is 2048, so eased is 1024 and the radius is 400 + 200
						// = 600. cameraRadius is set to 400 first on every tick, so the value does
						// not build up across ticks.
						if((progress = (introTimer << 12) / 6144) > 4096)
						{
							progress = 4096;
						}
						int remaining;
						int eased = (remaining = 4096 - progress) * remaining >> 12;
						if((cameraRadius += eased * 800 >> 12) < 400)
						{
							cameraRadius = 400;
						}
						if(player.animState != -1)
						{
							player.animState = 0;
						}
						if(introTimer > 6144)
						{
							if(settings[4] == 0)
							{
								gaugeTarget = 4096;
								boostAmount = 4096;
							}
							introTimer = 0;
							introStep++;
						}
						break introDone;
					}

					case 4:
						cameraRadius = 400;
						// Gauge time runs at half the frame rate until 3276. While the gauge is
						// still below its target, introTimer is reset, so the 2457 wait starts
						// once filling is done.
						if(gaugeFillTime < 3276)
						{
							if(gaugeLevel < gaugeTarget)
							{
								introTimer = 0;
								if((gaugeLevel += deltaTime >> 1) > gaugeTarget)
								{
									gaugeLevel = gaugeTarget;
								}
								gaugeDisplay = gaugeLevel;
							}
							gaugeFillTime += deltaTime >> 1;
							break introDone;
						}
						if(introTimer > 2457)
						{
							introTimer = 0;
							// Modes 2 and 3 skip the 9-8-7 countdown and go straight to the start
							// step.
							if(gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL)
							{
								introStep++;
							} else
							{
								introStep = 8;
							}
						}
						break introDone;

					case 5:
						cameraRadius = 400;
						overlayFrame = 9;
						if(introTimer > 2457)
						{
							introTimer = 0;
							introStep++;
							break;
						}
						break introDone;

					case 6:
						break;

					case 7:
						break finalCount;

					case 8:
					{
						overlayFrame = -1;
						if(gameMode == 1 || gameMode == MODE_STAKE_RACE || gameMode == 0)
						{
							player.inputState = 0;
						}
						countdownDelay = 3000;
						// revs held in the right band at the start give a boost
						int revsOffset;
						// The boost window is an offset of 2048 to 4096, which means launchRevs of
						// 1280 to 1536. For example, 1408 gives ((1408 - 1024) << 12) / 512 =
						// 3072, which is inside the window.
						if((revsOffset = (launchRevs - 1024 << 12) / 512) >= 2048 && revsOffset <= 4096)
						{
							boostAmount = 4096;
							hudRedrawFlags |= 0x80000;
						}
						setScene(47);
						hudRedrawFlags |= 0x40000;
						break introDone;
					}

					default:
						break introDone;
					}
					// This is the frame 8 step, reached from the last tick of case 5 and from case
					// 6.
					cameraRadius = 400;
					overlayFrame = 8;
					if(introTimer <= 2457)
					{
						break introDone;
					}
					introTimer = 0;
					introStep++;
				}
				// This is the frame 7 step, reached through case 7 or when the frame 8 wait ends.
				if(player.animState != -1)
				{
					player.animState = 1;
				}
				overlayFrame = 7;
				if(introTimer > 2457)
				{
					introTimer = 0;
					introStep++;
					overlayFrame = -1;
				}
			}
			if(gameMode == MODE_TIME_TRIAL || gameMode == MODE_PENALTY_TRIAL)
			{
				updateRollingStart(deltaTime);
			}
			renderRoadScene();
			renderForeground();
			drawRaceOverlay();
			if(overlayFrame != -1)
			{
				// countdown frame fades out and grows in
				int alpha;
				if(introTimer > 1638)
				{
					// The frame stays opaque until 1638 and then fades over the last 819 units. At
					// 2048 this gives (409 << 8) / 819 = 127. The clamp keeps alpha at 1 or more,
					// because at 2457 the formula gives 0.
					alpha = ((2457 - introTimer) << 8) / 819;
				} else
				{
					alpha = 255;
				}
				setSpriteAlpha(overlayFrame, Math.min(Math.max(alpha, 1), 255));
				int scale;
				if(introTimer < 1638)
				{
					// The scale grows from 341 at timer 0 to 341 + 3755 = 4096 at timer 1638, then
					// holds at 4096.
					scale = 341 + introTimer * 3755 / 1638;
				} else
				{
					scale = 4096;
				}
				drawSprite(overlayFrame, scale, 320, 180, 0);
			}
			if(keyState[15] <= 0 && keyState[11] <= 0 && keyState[6] <= 0 && keyState[3] <= 0)
			{
				// revs settle back towards idle when no key is held
				engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - engineRevs) >> 12;
				return;
			}
			if(keyState[15] == 1 || keyState[11] == 1 || keyState[6] == 1 || keyState[3] == 1)
			{
				// Only key state 1 starts the rev sound; other held states just drive the player
				// update.
				GameObject.playSound(18, 4096, false, 10);
			}
			player.updateIntro(deltaTime);
			// This is the same easing as the idle case, but towards 1792 while any throttle key is
			// held.
			engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - engineRevs) >> 12;
			return;
		}

		default:
			try { updateState(); } catch (IOException e) {}
			break;
		}
	}
    private static byte[] keyMap;
    private static boolean promoShown;
    private static boolean languageConfirmed;
    private static int savedLanguage;
    private static boolean practice;
    private static byte[][][] scoreUnlockData;
    private static int[][][] progressUnlockIds;
    private static int unlockPoints;
    private static int bonusScore;
    private static int rankTier;
    private static boolean rankUp;
    static int currentLevel;
    static int playerDistance;
    private static int recordTimer;
    private static int displayDistance;
    private static int slowDistance;
    private static int nitroDistance;
    private static int enginePitch;
    private static int previousPitch;
    static Sprite medalSprite;
    private static int points;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static byte[] languageCache;
    static int shake;
    private static int startOffset;
    static int pointerX;
    static int cameraBlend;
    static int pointerY;
    static int selectedCar;
    static int selectedTrack;
    static short[][] trackData;
    static short[] segmentCurves;
    static byte[] segmentLanes;
    static int[] segmentHeights;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraAngles;
    private static int missionTime;
    private static boolean opponentDefeated;
    private static Image leftSoftkeyImage;
    private static Image rightSoftkeyImage;
    private static Image softkeyBlinkImage;
    private static Image softkeyBackgroundImage;
    private static Image arrowLeftBlinkImage;
    private static Image arrowLeftImage;
    private static Image arrowRightBlinkImage;
    private static Image arrowRightImage;
    private static Image promotionImage;
    private static int languageFrame;
    private static int rankProgress;
    private static int[][] records;

    private static void updateState() throws IOException {
        switch (screenId) {
            case 4:
            case 7:
            {
                // Images load only when missing, so entering this state again reuses them.
                if (leftSoftkeyImage == null) { leftSoftkeyImage = Image.createImage("/left_sk_img"); }
                if (rightSoftkeyImage == null) { rightSoftkeyImage = Image.createImage("/right_sk_img"); }
                if (softkeyBlinkImage == null) { softkeyBlinkImage = Image.createImage("/sk_background_blink_img"); }
                if (softkeyBackgroundImage == null) { softkeyBackgroundImage = Image.createImage("/sk_background_img"); }
                if (arrowLeftBlinkImage == null) { arrowLeftBlinkImage = Image.createImage("/arrow_left_blink_img"); }
                if (arrowLeftImage == null) { arrowLeftImage = Image.createImage("/arrow_left_img"); }
                if (arrowRightBlinkImage == null) { arrowRightBlinkImage = Image.createImage("/arrow_right_blink_img"); }
                if (arrowRightImage == null) { arrowRightImage = Image.createImage("/arrow_right_img"); }
                if (logoImage == null) { logoImage = Image.createImage("/imgGameloft"); }
                if (promotionImage == null) { promotionImage = Image.createImage("/promotion"); }

                // Maps key slots to the key codes of the promotion screen
                keyMap = new byte[20];
                keyMap[0] = 0;
                keyMap[11] = 21;
                keyMap[12] = 32;
                keyMap[13] = 23;
                keyMap[14] = 24;
                keyMap[15] = 25;
                keyMap[3] = 21;
                keyMap[5] = 23;
                keyMap[6] = 25;
                keyMap[7] = 24;
                keyMap[9] = 32;
                keyMap[16] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;

                String str = Resources.getString(180);

                unloadResources();
                int targetScene;
                // Only state 4 hands the images and text to BackgroundRenderer. State 7 goes on
                // with what is already set.
                if (screenId == 4) {
                    promoShown = false;
                    BackgroundRenderer.setLogo(logoImage);
                    BackgroundRenderer.setSoftkeys(leftSoftkeyImage, rightSoftkeyImage);
                    BackgroundRenderer.setSoftkeyBackground(softkeyBlinkImage, true);
                    BackgroundRenderer.setSoftkeyBackground(softkeyBackgroundImage, false);
                    BackgroundRenderer.setArrows(arrowLeftBlinkImage, arrowRightBlinkImage, true);
                    BackgroundRenderer.setArrows(arrowLeftImage, arrowRightImage, false);
                    BackgroundRenderer.setText(str, languageIndex);
                    updateKeys();
                    targetScene = 6;
                } else {
                    updateKeys();
                    targetScene = 8;
                }
                setScene(targetScene);
                return;
            }
            case 6:
            case 8:
            {
                byte key = 0;
                // A negative entry in keys marks a pressed slot. When several slots are pressed,
                // the highest index wins, and unmapped slots give 0. keys needs at least 20
                // entries.
                for (int keySlot = 0; keySlot != keyMap.length; keySlot++) {
                    if (keyState[keySlot] < 0) {
                        key = keyMap[keySlot];
                    }
                }

                BackgroundRenderer.paint(graphics);
                boolean screenDone = BackgroundRenderer.handleKey(key);
                // When the screen ends, the key map and all screen images are dropped so they can
                // be reclaimed.
                if (screenDone) {
                    keyMap = null;
                    leftSoftkeyImage = null;
                    rightSoftkeyImage = null;
                    softkeyBlinkImage = null;
                    softkeyBackgroundImage = null;
                    arrowLeftBlinkImage = null;
                    arrowLeftImage = null;
                    arrowRightBlinkImage = null;
                    arrowRightImage = null;
                    logoImage = null;
                    promotionImage = null;
                    startScene(12, 16);
                }
                break;
            }
            case 47:
            {
                try {
                    // Shortcut keys that end the race at once
                    if (cheatMode) {
                        if (keyState[10] < 0) {
                            player.lap = totalLaps + 1;
                            if (gameMode == 0 || gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_TIME_TRIAL) {
                                finishPosition = (byte) Resources.random(0, 3);
                            } else if (gameMode == MODE_STAKE_RACE) {
                                finishPosition = 0;
                            } else if (gameMode == 1) {
                                finishPosition = 0;
                                points = eventThresholds[Resources.random(0, 3)];
                            } else if (gameMode == MODE_KNOCKOUT) {
                                opponentDefeated = true;
                                finishPosition = 0;
                            }
                        }
                        if (keyState[8] < 0) {
                            player.lap = totalLaps + 1;
                            if (gameMode == 0 || gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_TIME_TRIAL) {
                                finishPosition = 4;
                            } else if (gameMode == MODE_STAKE_RACE) {
                                finishPosition = 1;
                            } else if (gameMode == 1) {
                                points = 0;
                            } else if (gameMode == MODE_KNOCKOUT) {
                                GameObject.damageBars[0][0] = GameObject.damageBars[0][1];
                            }
                        }
                    }

                    // Mode 4 ends only once slow motion after the defeat has run out. Mode 1 ends
                    // early when the top medal score is reached.
                    raceFinished = player.lap > totalLaps
                            || (gameMode == MODE_KNOCKOUT && slowMotionTimer <= 0 && opponentDefeated)
                            || (gameMode == 1 && points >= eventThresholds[0]);
                    // A finished race counts as run however it ended, so 41 goes on to its results
                    raceCompleted |= raceFinished;

                    if (!raceFinished && player.cameraMode != -1
                            && (gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_KNOCKOUT || gameMode == MODE_STAKE_RACE)) {
                        raceTime += frameMillis;
                    }
                    if (messageTimer >= 0) {
                        messageTimer -= deltaTime;
                    }

                    if (slowMotionTimer > 0) {
                        // slowMotionTimer and messageTimer use the full frame time. Every later
                        // use of deltaTime in this frame runs at a third of that speed. raceTime
                        // uses elapsedMillis, so the race clock is not slowed.
                        if ((slowMotionTimer -= deltaTime) > 0 && !raceFinished) {
                            deltaTime /= 3;
                            slowMotion = true;
                        } else {
                            slowMotionTimer = 0;
                            fullRedrawPending = true;
                            slowMotion = false;
                        }
                    }
                    if (animPhase >= 0) {
                        // The banner is built over three frames as bannerStep counts down: box at
                        // 2, text at 1, offset at 0. The box is drawn before the text so it does
                        // not cover it.
                        switch (animPhase) {
                            case 0:
                                bannerTimer = 16384;
                                break;
                            case 1:
                                fonts[2].selectPalette(0);
                                fonts[2].drawString(bannerGraphics, Resources.getString(bannerTextId), 115, 13, 3);
                                break;
                            case 2:
                                bannerGraphics.setColor(2244064);
                                bannerGraphics.fillRect(0, 0, 230, 27);
                                bannerGraphics.setColor(16777215);
                                bannerGraphics.drawRect(0, 0, 229, 26);
                                break;
                            default:
                                break;
                        }
                        animPhase--;
                    }

                    // The payout happens only on the frame in which the timer crosses zero.
                    if (bonusTimer > 0 && (bonusTimer -= deltaTime) <= 0) {
                        int level = 0;
                        boolean doubled = pursuer.active;
                        // Finds the first level at or above pendingBonus, stopping at the last
                        // level. With levels 100 and 250 and a pendingBonus of 180, it picks 250
                        // and adds 70.
                        for (; pendingBonus > bonusLevels[level] && level < bonusLevels.length - 1; level++) {
                        }
                        score += bonusLevels[level] - pendingBonus;
                        raceTotals[13] += bonusLevels[level] - pendingBonus;
                        // When the pursuer is active, the full level value is paid again on top.
                        if (doubled) {
                            score += bonusLevels[level];
                            raceTotals[13] += bonusLevels[level];
                        }
                        hudRedrawFlags |= 0x40;
                        queueEvent(level, doubled);
                        comboEventCount = 0;
                        pendingBonus = 0;
                    }
                    // The record timer does not run during slow motion.
                    if (!slowMotion && recordTimer > 0 && (recordTimer -= deltaTime) <= 0) {
                        hudRedrawFlags |= 0x80;
                    }
                    // The shift binds after the multiplication, so a deltaTime of 4096 removes
                    // 200. The result never goes below 0.
                    if (shake > 0 && (shake -= 200 * deltaTime >> 12) < 0) {
                        shake = 0;
                    }

                    updateRace(deltaTime);
                    // The nitro gauge, mode 1's takedowns while it runs, mode 4's knockout and the finishing place
                    gaugeDisplay = gaugeTarget = gaugeMax = nitroLevel;
                    if (gameMode == 1 && !raceFinished) points = shownTakedownCount = takedownCount;
                    if (gameMode == MODE_KNOCKOUT && !opponentDefeated && GameObject.damageBars[1][0] >= GameObject.damageBars[1][1]) {
                        opponentDefeated = true;
                        finishPosition = 0;
                        slowMotionTimer = 8192;
                        raceCompleted = true;
                    }
                    if (gameMode == MODE_KNOCKOUT && GameObject.damageBars[0][0] >= GameObject.damageBars[0][1]) player.lap = totalLaps + 1;
                    if (!raceFinished && player.lap > totalLaps) finishPosition = rank;

                    // Engine pitch follows the speed within the current gear
                    enginePitch = 1024;
                    int gearLow = player.gearSpeeds[GameObject.gear - 1];
                    int gearHigh = player.gearSpeeds[GameObject.gear];
                    // Fraction of the way through the current gear, where 512 means the top of the
                    // gear. The shift binds after the subtraction. With gear limits 100 and 200 at
                    // speed 150 this gives (50 << 9) / 100 = 256, so the pitch is 1280. It needs
                    // gear >= 1 and two different gear limits.
                    int gearRatio = (player.speed - gearLow << 9) / (gearHigh - gearLow);
                    // The ratio is held to 0..768, so the pitch stays within 1024..1792 even above
                    // the gear limit.
                    if (gearRatio > 768) {
                        gearRatio = 768;
                    } else if (gearRatio < 0) {
                        gearRatio = 0;
                    }
                    enginePitch += gearRatio;
                    if (player.speed != player.targetSpeed) {
                        // While the speed changes, the pitch eases from the previous value with a
                        // 12-bit factor of deltaTime * 5, capped at 4096. From deltaTime 820 on
                        // it jumps straight to the new value.
                        enginePitch = previousPitch
                                + (Math.min(Math.max(deltaTime * 5, 0), 4096) * ((enginePitch & 0x7ff) - previousPitch) >> 12);
                        // Adds 0 or 16, switching every 16 ticks, so the pitch wavers while
                        // speeding up or slowing down.
                        enginePitch += animFrame & 0x10;
                    }
                    updateEngineSound();

                    if (raceFinished) {
                        displayDistance = playerDistance;
                        slowDistance = playerDistance;
                        nitroDistance = playerDistance;
                    } else if (!slowMotion && GameObject.nitroTime <= 0) {
                        if (displayDistance != playerDistance) {
                            displayDistance = playerDistance;
                        } else {
                            slowDistance = displayDistance;
                        }
                        nitroDistance = displayDistance;
                    } else {
                        displayDistance = playerDistance;
                        if (slowMotion) {
                            int gap = displayDistance - slowDistance;
                            if (gap > 0) {
                                // slowDistance closes the gap in proportion to the time left, so
                                // it meets displayDistance as slow motion ends. slowMotion is only
                                // true while slowMotionTimer is above zero, so the division has a
                                // nonzero divisor.
                                slowDistance += deltaTime * gap / slowMotionTimer;
                            }
                            if (slowDistance > displayDistance) {
                                slowDistance = displayDistance;
                            }
                        } else {
                            slowDistance = displayDistance;
                        }
                        if (GameObject.nitroTime <= 0) {
                            nitroDistance = displayDistance;
                        } else {
                            int gap = nitroDistance - displayDistance;
                            if (gap > 0) {
                                // 12-bit fixed point. With a gap of 100, nitroTime 1000 and
                                // deltaTime 100, the step is 409 and the move is 409 * 100 >> 12 =
                                // 9.
                                int step = (gap << 12) / GameObject.nitroTime;
                                nitroDistance -= step * deltaTime >> 12;
                            }
                            if (nitroDistance < displayDistance) {
                                nitroDistance = displayDistance;
                            }
                        }
                    }
                    updateCamera();
                    updateTrackScroll();

                    // Blend the camera towards the settings of the current view
                    if (cameraBlend > 0) {
                        if ((cameraBlend -= deltaTime) < 0) {
                            cameraBlend = 0;
                        }
                        int targetDistance = cameraDistances[player.cameraMode];
                        // Each frame moves the camera the share cameraBlend / 6144 of the way from
                        // target to current. The camera reaches the target exactly when
                        // cameraBlend reaches 0.
                        cameraDistance = targetDistance + (cameraDistance - targetDistance) * cameraBlend / 6144;
                        int targetHeight = cameraHeights[player.cameraMode];
                        cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraBlend / 6144;
                        int targetAngle = cameraAngles[player.cameraMode];
                        cameraAngle = targetAngle + (cameraAngle - targetAngle) * cameraBlend / 6144;
                    }

                    // Everything below runs on every frame after the finish. One-time effects must
                    // therefore clear or check their own flags.
                    if (!raceFinished) {
                        renderRoadScene();
                        renderForeground();
                        break;
                    }
                    won = false;
                    if (gameMode == MODE_STAKE_RACE) {
                        won = finishPosition == 0;
                    } else if (gameMode == 1) {
                        won = points >= eventThresholds[2];
                    } else if (gameMode == 0) {
                        won = finishPosition <= 2;
                    } else if (gameMode == MODE_KNOCKOUT) {
                        won = opponentDefeated;
                    } else if (gameMode == MODE_PENALTY_TRIAL) {
                        // The penalty is cleared once added, so the repeated frames add it only
                        // once.
                        raceTime = (int) (raceTime + penaltySeconds * 1000L);
                        penaltySeconds = 0L;
                        won = finishPosition < 3;
                    } else if (gameMode == MODE_TIME_TRIAL) {
                        won = finishPosition < 3;
                    }
                    drawResultsBackground();

                    if (won && gameMode != MODE_KNOCKOUT) {
                        int ranckindex = finishPosition;
                        byte track = settings[1];

                        // The check against 0 keeps the unlock and its 2 points from repeating on
                        // every results frame.
                        if (gameMode == MODE_STAKE_RACE && carStates[stakePrizeCars[track] + 1] == 0) {
                            carStates[stakePrizeCars[track] + 1] = 1;
                            notifyUnlock(2, stakePrizeCars[track] + 1);
                            unlockPoints += 2;
                        }
                        if (gameMode == 1) {
                            // eventThresholds go from best ([0]) to worst ([2]), and a lower rank
                            // index is a better medal.
                            if (points >= eventThresholds[0]) ranckindex = 0;
                            else if (points >= eventThresholds[1]) ranckindex = 1;
                            else if (points >= eventThresholds[2]) ranckindex = 2;
                        }
                        medalSprite.drawFrame(graphics, 17 + (2 - ranckindex), 320, 183, 0);
                    }

                    graphics.setColor(0);
                    for (int stripeY = 173; stripeY < 188; stripeY += 2) {
                        graphics.drawLine(0, stripeY, 640, stripeY);
                    }

                    if (gameMode == MODE_KNOCKOUT || !won) {
                        drawTextAt(won ? 66 : 67, 2, 320, 177, 3);
                    }

                    // The results wait until the car has stopped.
                    if (player.speed != 0) {
                        break;
                    }
                    if (gameMode != 1 && gameMode == MODE_KNOCKOUT && won && animFrame % 4 < 2) {
                        drawNumber(score, 112, 0, 2, 320, 60, 17);
                    }

                    // The result jingle starts only on the first results frame. After that, the
                    // screen waits while the sound plays or for at least 20480 time units, and
                    // never longer than 40960.
                    if (resultTimer == 0L) {
                        Resources.playSound(won ? 5 : 6, 0, 1);
                    }
                    if ((Resources.isPlaying(0) || resultTimer <= 20480L) && resultTimer <= 40960L) {
                        resultTimer += deltaTime;
                        break;
                    }
                    Resources.stopSound(0);

                    // A loss outside practice skips the stored results entirely.
                    if (!won && !practice) {
                        setScene(45);
                        break;
                    }
                    if (frameCounter % 16 < 8) {
                        fonts[2].selectPalette(0);
                        drawText(wrapTextString(Resources.getString(107), 2, 620), 2, 320, 323, 17);
                    }
                    // Waits for key 15, key 6, or a tap anywhere on the 640x360 screen.
                    if (keyState[15] >= 0 && keyState[6] >= 0 && !isPressedIn(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                        break;
                    }

                    // Store the best results of this race
                    if (!practice) {
                        byte track = settings[1];
                        byte stage = settings[2];

                        // -1 marks an empty record. The time modes keep the lowest value, mode 2
                        // keeps the highest time, and mode 1 keeps the most points.
                        if (gameMode == 0 || gameMode == MODE_KNOCKOUT || gameMode == MODE_PENALTY_TRIAL || gameMode == MODE_STAKE_RACE) {
                            if (bestScores[track][stage] == -1 || raceTime < bestScores[track][stage])
                                bestScores[track][stage] = raceTime;
                        } else if (gameMode == MODE_TIME_TRIAL) {
                            if (bestScores[track][stage] == -1 || raceTime > bestScores[track][stage])
                                bestScores[track][stage] = raceTime;
                        } else if (gameMode == 1) {
                            if (bestScores[track][stage] == -1 || points > bestScores[track][stage])
                                bestScores[track][stage] = points;
                        }

                        if (gameMode == MODE_STAKE_RACE) {
                            // Mission rewards are doubled by the shift, and the same amount is
                            // kept in scoreboardValues[9][1].
                            score += PriceTable.amounts[settings[3]] << 1;
                            scoreboardValues[9][1] = PriceTable.amounts[settings[3]] << 1;
                        } else if (gameMode == 1) {
                            if (points >= eventThresholds[0]) finishPosition = 0;
                            else if (points >= eventThresholds[1]) finishPosition = 1;
                            else if (points >= eventThresholds[2]) finishPosition = 2;
                        }

                        raceTotals[16] = score;

                        // The first result on a track and stage earns 2 unlock points. Later
                        // results can only improve the medal, where a lower value is better.
                        if (bestRanks[track][stage] == -1) {
                            unlockPoints += 2;
                            bestRanks[track][stage] = (byte) finishPosition;
                        } else if (bestRanks[track][stage] > (byte) finishPosition) {
                            bestRanks[track][stage] = (byte) finishPosition;
                        }

                        // Keeps the score within eight digits.
                        if (score > 99999999) {
                            score = 99999999;
                        }
                    }

                    setScene(41);
                } catch (Exception e) {
                }
                return;
            }
            case 51:
                graphics.setColor(0);
                setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if ((fadeTimer -= deltaTime) < 0) {
                    player.placeOnTrack(player.lap, player.segment, player.lane, 0);
                    // Move forward until the segment is drivable
                    while ((segmentObjects[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }

                    startOffset = player.offset;
                    player.airborne = false;
                    player.braking = false;
                    player.airTime = 0;

                    GameObject.nitroTime = 0;
                    GameObject.targetIndex = -1;
                    GameObject.resetEffects();

                    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL && rival.active) {
                        rival.placeOnTrack(player.lap, player.segment, player.lane, 9216);
                        rival.speed = 0;
                        rival.offset = 0;
                        rival.drift = 0;
                        rival.reset();
                    }

                    // Extra mission time is only granted before lap 2.
                    if (gameMode == MODE_STAKE_RACE && player.lap < 2) {
                        missionTime += 30;
                        applyEvent(15);
                    }
                    if (gameMode != MODE_TIME_TRIAL && gameMode != MODE_PENALTY_TRIAL) {
                        chaserCar.active = false;
                    }

                    cameraZoom = 16384;

                    clearKeys();
                    setScene(resumeScene);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Levels 1 to 3 give 33, 66 and 100. Any other level leaves the volume unchanged while sound
     * is on.
     */
    private static void applyVolume() {
        if (soundEnabled) {
            switch (volumeLevel) {
                case 1:
                    Resources.setVolume(0, 33);
                    break;
                case 2:
                    Resources.setVolume(0, 66);
                    break;
                case 3:
                    Resources.setVolume(0, 100);
                    break;
                default:
                    break;
            }
        } else {
            Resources.setVolume(0, 0);
        }
    }

    /**
     * Returns the last index whose next threshold is not exceeded, so thresholds must be
     * ascending. With {0, 10, 20}, 10 gives 0, 15 gives 1 and 25 gives 2. A one-entry array always
     * gives 0.
     */
    private static int findThresholdIndex(int value) {
        int i = 0;
        while (i < thresholds.length - 1 && value > thresholds[i + 1])
            i++;
        return i;
    }

    // Reads the image and spreads its rows, in place, from 'width' to 'stride' pixels apart
    private static void readImagePixels(Image changeImg, int[] arrayRGB,
            int offsetX, int stride, int offsetY, int padding,
            int width, int height) {
        changeImg.getRGB(arrayRGB, 0, width, 0, 0, width, height);
        int scanline = stride - width;
        int sub_total = scanline * height;
        if (sub_total == 0)
            return;
        // Rows move bottom row first, and row y lands at y * stride, so arrayRGB must hold at
        // least stride * height entries. When stride equals width nothing moves and the method
        // returns after reading the pixels.
        int position_y = height - 1;
        while (position_y >= 0) {
            sub_total -= scanline;
            int y_offset = position_y * width;
            int position_x = 0;
            // The copy may overlap its source; only the part of the old row that it leaves
            // uncovered is cleared, none of it for row 0.
            System.arraycopy(arrayRGB, y_offset, arrayRGB, y_offset + sub_total, width);
            while (position_x < width && position_x < sub_total) {
                arrayRGB[y_offset + position_x] = 0;
                position_x++;
            }
            position_y--;
        }
    }

    private static void updateLanguageMenu() {
        try {
            // With no language saved yet (-1) the picker starts on language 0, whose pack boot
            // already loaded.
            if (languageIndex < 0) languageIndex = 0;

            saveGraphics();

            setClipRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(14607345);
            fillClipped(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // Touches set a pressed look on press and act only on release inside the same area.
            if (isPressedIn(150, 133, 340, 94)) centerHovered = true;
            if (centerHovered) fonts[1].selectPalette(0);
            else fonts[1].selectPalette(1);

            for (int count = 0; count < 5; count++) {
                sprites[50].drawFrame(graphics, languageFrame, 320, 180, 3);
                drawText(Resources.getTextBytes(StringTable.languageNames[languageIndex]), 1, 320, 180, 3);
            }

            restoreGraphics();
            fullRedrawPending = false;
            languageConfirmed = false;

            if (enteringState) savedLanguage = languageIndex;
            drawCachedFrame();

            fonts[1].selectPalette(1);
            drawText(wrapTextBytes(Resources.getTextBytes(5), 1, 640), 1, 320, 116, 17);
            if (previousScene != 2)
                drawTextAt(1, 1, 637, 357, 40);

            if (isPressedIn(3, 133, 94, 94))
                leftArrowPressed = true;

            if (isPressedIn(543, 133, 94, 94))
                rightArrowPressed = true;

            if (leftArrowPressed)
                drawHighlightedArrow(false, 55, 174, true);
            else
                drawArrow(false, 55, 174, true);

            if (rightArrowPressed)
                drawHighlightedArrow(true, 585, 174, true);
            else
                drawArrow(true, 585, 174, true);

            if (isReleasedIn(3, 133, 94, 94)) {
                // Both arrows and both softkeys wrap over the five languages.
                if (--languageIndex < 0) languageIndex += 5;
                leftArrowPressed = false;
            }

            if (isReleasedIn(543, 133, 94, 94)) {
                if (++languageIndex >= 5) languageIndex -= 5;
                rightArrowPressed = false;
            }

            // Tapping the center acts like the select key
            if (isReleasedIn(150, 133, 340, 94)) {
                GloftASP4.canvas.keyPressed(5);
                GloftASP4.canvas.keyReleased(5);
                centerHovered = false;
                fullRedrawPending = true;
            }

            // The softkeys reload the string pack at once, so the screen shows the new language
            // before it is confirmed.
            if (keyState[11] < 0) {
                if (--languageIndex < 0)
                    languageIndex += 5;

                Resources.openPack("/3" + StringTable.languageFiles[languageIndex == -1 ? 0 : languageIndex]);
                Resources.loadStrings(2);
                fullRedrawPending = true;
            }

            if (keyState[12] < 0) {
                if (++languageIndex >= 5)
                    languageIndex -= 5;

                Resources.openPack("/3" + StringTable.languageFiles[languageIndex == -1 ? 0 : languageIndex]);
                Resources.loadStrings(2);
                fullRedrawPending = true;
            }

            // Going back restores the language from when the screen was entered. This is not
            // offered when the caller is state 2.
            if (previousScene != 2 && keyState[19] < 0) {
                languageIndex = savedLanguage;
                languageConfirmed = true;
            }

            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                languageConfirmed = true;
            }

            // On confirm, the chosen language's strings are kept in languageData, and the screen
            // buffer is dropped before leaving.
            if (languageConfirmed) {
                languageCache = null;
                Resources.openPack("/3" + StringTable.languageFiles[languageIndex]);
                Resources.loadStrings(2);
                loadingText = Resources.getTextBytes(2);
                Resources.closePack();

                backgroundImage = null;
                bufferGraphics = null;
                System.gc();
                startScene(12, 14);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void checkRankUnlocks() {
        for (int i2 = 0; i2 < achievements.length; i2++) {
            // Each rank unlock fires once, when rank reaches the value in column 3, and earns 2
            // points.
            if (achievements[i2] == 0 && careerLevel >= GameData.entries[i2][3]) {
                achievements[i2] = 1;
                notifyUnlock(4, i2);
                unlockPoints += 2;
            }
        }
    }

    private static void checkProgressUnlocks() {
        for (int i2 = 0; i2 < unlockFlags.length; i2++) {
            for (int j2 = 0; j2 < unlockFlags[i2].length; j2++) {
                if (progress >= eventUnlockProgress[i2][j2] && unlockFlags[i2][j2] == 0) {
                    unlockFlags[i2][j2] = 1;
                    // The group index goes in the upper 16 bits of the id. The first item of a
                    // group also reports the group itself.
                    notifyUnlock(1, (i2 << 16) + eventData[i2][j2][0]);
                    if (j2 == 0) notifyUnlock(0, i2);
                }
            }
        }
    }

    private static void checkScoreUnlocks() {
        long total = score + bonusScore;
        for (int i = 2; i < upgradeStates.length; i++) {
            for (int j = 1; j < upgradeStates[i].length; j++) {
                // Thresholds are stored in units of 10000, so 5 means 50000. Row 0, row 1 and
                // column 0 are never checked.
                if (total >= upgradeOptionStats[i][j][0] * 10000 && upgradeStates[i][j] == 0) {
                    upgradeStates[i][j] = 1;
                    notifyUnlock(3, (i << 16) + j);
                    unlockPoints++;
                }
            }
        }
    }

    private static void updateRank() {
        int previousRank = careerLevel;
        int ix;

        // findRankIndex returns 1..30, so ix - 1 is never below 0.
        careerLevel = findRankIndex(progress);
        rankUp = careerLevel > previousRank;
        ix = careerLevel < 30 ? careerLevel : 29;
        // Bar width out of 640. With thresholds 1000 and 2000 and progress 1500, it is 320. At
        // rank 30 the last span is reused, so the value can go past 640.
        rankProgress = 640 * (progress - levelXp[ix - 1]) / (levelXp[ix] - levelXp[ix - 1]);

        if (careerLevel != 30) {
            for (ix = 0; ix < rankTierLimits.length; ix++) {
                // The tier is the first limit above the rank. If no limit is above a rank under
                // 30, the previous tier is kept.
                if (careerLevel < rankTierLimits[ix]) {
                    rankTier = ix;
                    break;
                }
            }
        }
        else rankTier = rankTierLimits.length;

        checkRankUnlocks();
    }

    /**
     * Returns the smallest index from 1 to 29 whose threshold is above h, or 30 if none is.
     * rankThresholds[0] is never compared, and rankThresholds needs at least 30 entries.
     */
    private static int findRankIndex(int xpTotal) {
        int result = 30;
        for (int i2 = 1; i2 < 30; i2++) {
            if (xpTotal < levelXp[i2]) {
                result = i2;
                break;
            }
        }
        return result;
    }
    static boolean touchStripHit;
    private static int[][] endingChoices;
    private static int[][][] sceneIcons;
    static short[][] sht;
    static int[] timers;
    static int[] offsets;
    static int[] values;
    private static int selectedRow;
    private static int selectedColumn;
    private static byte[][] sceneFlags;
    private static byte[] endingTypes;
    private static int heldKey;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int touchRingSize;
    private static int releasedRingColor;
    private static int heldRingColor;
    private static boolean pointerDown;
    private static boolean pointerUp;
    private static boolean skipNextRelease;
    private static boolean upperHovered;
    private static boolean tabIconPressed;
    private static boolean softkeyHeld;
    private static int listTop;

    private static final int PROGRESS_STEP = 4;
    private static final int SCREEN_WIDTH = 640;
    private static final int SCREEN_HEIGHT = 360;
    private static final int SPEED_LINE_COUNT = 5;
    private static final int SPEED_LINE_ANGLE_RANGE = 2048;
    private static final int SPEED_LINE_LENGTH_MAX = 50;
    private static final int SELECT_BOX_WIDTH = 310;
    private static final int SELECT_BOX_HEIGHT = 64;
    private static final int DIALOG_SELECTION_SLOT = 1;
    private static final int RESET_CONFIRM_SLOT = 2;
    private static final int DIALOG_BUTTON_COUNT = 2;
    private static final int UPGRADE_ROW_COUNT = 4;
    private static final int UPGRADE_ROW_HEIGHT = 70;
    private static final int UPGRADE_LIST_Y = 30;

    /**
     * Fills the progress bar 4 pixels per call toward the pixel position of progress within the
     * current segment. seg is capped at 29, so careerLevel must be at least 1 and levelXp needs 30
     * or more entries. Equal adjacent entries make the integer division throw ArithmeticException.
     */
    private static boolean advanceRankBar() {
        int seg = (careerLevel < 30 ? careerLevel : 29);
        // Target width in pixels. With levelXp[seg - 1] = 100, levelXp[seg] = 200 and progress =
        // 150, this is 640 * 50 / 100 = 320.
        int min = 640 * (progress - levelXp[seg - 1]) / (levelXp[seg] - levelXp[seg - 1]);
        // Converts the bar width back to XP within the segment, truncated. Width 4 over a span of
        // 100 gives 4 * 100 / 640 = 0.
        barXp = (barWidth += PROGRESS_STEP) * (levelXp[seg] - levelXp[seg - 1]) / 640;
        if (barWidth >= 640 && careerLevel < 30) {
            careerLevel++;
            resultsRedrawPending = true;
            // At the 30th segment the bar stays full instead of restarting at 0.
            if (careerLevel < 30) {
                barWidth = 0;
            }
            leveledUp = true;
        }
        // Once the bar reaches the target, it is clamped and barXp gets the exact XP, so no
        // rounding is left over.
        if (barWidth >= min) {
            barWidth = min;
            barXp = progress - levelXp[seg - 1];
            return true;
        }
        return false;
    }

    /**
     * p[0] is the current value and p[1] the target. The method returns true once p[0] has reached
     * p[1]. With p = {10, 20} and step 4, calls give 14, 18, then 20 (clamped) and true.
     */
    private static boolean advanceClamped(int[] p, int step) {
        // A zero or negative step jumps straight to the target.
        if (step <= 0) {
            p[0] = p[1];
            return true;
        } else {
            p[0] += step;
            if (p[0] >= p[1]) {
                p[0] = p[1];
                return true;
            } else {
                return false;
            }
        }
    }

    // 空きスロット(-1)に値を追加
    private static void notifyUnlock(int group, int value) {
        // Storage is created on first use: 5 groups of 10 entries each, all set to -1. group must
        // be 0 to 4.
        if (unlockNotices == null) {
            unlockNotices = new int[5][];
        }
        if (unlockNotices[group] == null) {
            unlockNotices[group] = new int[10];
            for (int i = 0; i < unlockNotices[group].length; i++) {
                unlockNotices[group][i] = -1;
            }
        }
        // When all 10 entries are in use, the value is dropped with no signal. A stored -1 would
        // look like an empty entry.
        for (int i = 0; i < unlockNotices[group].length; i++) {
            if (unlockNotices[group][i] == -1) {
                unlockNotices[group][i] = value;
                return;
            }
        }
    }

    private static void initSpeedLines() {
        // speedLines needs at least 5 rows with 2 entries each.
        for (int i = 0; i < SPEED_LINE_COUNT; i++) {
            speedLines[i][0] = Resources.random(0, SPEED_LINE_ANGLE_RANGE);
            speedLines[i][1] = Resources.random(0, SPEED_LINE_LENGTH_MAX);
        }
    }


    /**
     * pressX/pressY hold the press position for isPressedIn. lastTouchX/lastTouchY keep it after
     * release for the pointer effect drawn on screen 47.
     */
    public final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        lastTouchX = x;
        lastTouchY = y;
        pointerDown = true;
        pointerUp = false;
        BackgroundRenderer.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        autoLoad = false;


        // On screens 12 and 40 the release is ignored. The press position stays set and the held
        // key is not released.
        if (screenId == 12 || screenId == 40) {
            return;
        }
        // -1 lies outside every hit box, since all boxes start at 0 or more, so press tests stop
        // matching.
        pressX = -1;
        pressY = -1;
        releaseX = x;
        releaseY = y;
        keyReleased(heldKey);
        // -256 marks that no key is held.
        heldKey = -256;
        pointerDown = false;
        pointerUp = true;
        centerHovered = false;
        upperHovered = false;
        tabIconPressed = false;
        backActive = false;
        softkeyHeld = false;
        bottomLeftHeld = false;
        bottomRightHeld = false;
        rightHeld = false;
        leftHeld = false;
        leftHovered = false;
        rightHovered = false;
        BackgroundRenderer.onPointerReleased(x, y);
    }

    /**
     * Updates the press position so press hit tests follow the finger.
     */
    public final void pointerDragged(int x, int y) {
        pressX = x;
        pressY = y;
        lastTouchX = x;
        lastTouchY = y;
        BackgroundRenderer.onPointerDragged(x, y);
        leftHovered = false;
        rightHovered = false;
        softkeyHeld = false;
    }

    private void handleArrowTaps(int x1, int x2, int y) {
        // Each target box reaches 50 left and 50 above the given point. If both boxes contain the
        // release, x1 wins.
        if (isReleasedIn(x1 - 50, y - 50, 94, 105)) {
            keyPressed(3);
            keyReleased(3);
            leftHovered = false;
        } else if (isReleasedIn(x2 - 50, y - 50, 94, 105)) {
            keyPressed(4);
            keyReleased(4);
            rightHovered = false;
        }
    }

    /**
     * Run after a hit fires so the same press or release is not handled again on the next frame.
     */
    private static void clearPointer() {
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
    }

    /**
     * Edges are inclusive, so a box covers w + 1 by h + 1 pixels. (0, 0, 64, 74) matches x = 64.
     */
    private static boolean isPressedIn(int x, int y, int w, int h) {
        return x <= pressX && pressX <= x + w && y <= pressY && pressY <= y + h;
    }

    private static boolean isReleasedIn(int x, int y, int w, int h) {
        return x <= releaseX && releaseX <= x + w && y <= releaseY && releaseY <= y + h;
    }

    /**
     * Turns pointer positions into key events for the current screen. The pointer is cleared at
     * the end, so each press, drag or release is seen by only one call.
     */
    private void handleTouchInput() {
        // The bottom-right corner acts as a soft key on most screens. It is skipped while the
        // pointer is in the bottom-left strip at (0, 345).
        if (!(screenId == 50 || screenId == 47 || screenId == 14 || screenId == 16 || screenId == 17) && !isPressedIn(0, 345, 55, 15) && !isReleasedIn(0, 345, 55, 15)) {
            if (isReleasedIn(561, 296, 79, 64)) {
                keyPressed(5242880);
                keyReleased(5242880);
                softkeyHeld = false;
            }
        }
        switch (screenId) {
            case 14:
                // A press only highlights a row. A release on either row selects it and confirms
                // it with key 5.
                if (isPressedIn(165, 148, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    autoLoad = true;
                    selections[0] = 0;
                }
                if (isPressedIn(165, 232, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    autoLoad = true;
                    selections[0] = 1;

                }
                if (isReleasedIn(165, 148, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    selections[0] = 0;
                    keyPressed(5);
                    keyReleased(5);
                }
                if (isReleasedIn(165, 232, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    selections[0] = 1;
                    keyPressed(5);
                    keyReleased(5);
                }
                choiceChanged[0] = true;
                break;
            case 15:
                if (isReleasedIn(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);
                }
                break;
            case 16:
                BackgroundRenderer.isTouched();
                break;
            case 17:

                if (isPressedIn(165, 183, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    selections[DIALOG_SELECTION_SLOT] = 0;
                } else if (isPressedIn(165, 262, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    selections[DIALOG_SELECTION_SLOT] = 1;
                }
                choiceChanged[DIALOG_SELECTION_SLOT] = true;
                if (isReleasedIn(165, 183, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT) || isReleasedIn(165, 262, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);

                }
                choiceChanged[DIALOG_SELECTION_SLOT] = true;


                break;

            case 21:
            {
                // Buttons sit on a 74-pixel pitch and are 64 wide, centred, with rows starting at
                // y = 50. With 5 columns, rowWidth is 360 and startX = 140 + 360 - 64 = 436, the x
                // of the rightmost button.
                int rows = letterGrid.length;
                int cols = letterGrid[0].length;
                int rowWidth = cols * 74 - 10;
                int startX;
                int x = startX = (SCREEN_WIDTH - rowWidth >> 1) + rowWidth - 64;
                int y = 50;
                int w = 64;
                for (int row = 0; row < rows; row++) {
                    // 右端の列から左へ走査
                    for (int col = cols - 1; col >= 0; col--) {
                        if (letterGrid[row][col] != null) {
                            if (row == rows) {
                                x += 128;
                                w -= 128;
                            }
                            if (isPressedIn(x, y, w, 64)) {
                                letterRow = row;
                                letterCol = col;
                                // Only keyPressed is sent. The return skips the clearPointer at
                                // the end, so the press position stays set.
                                keyPressed(5);
                                return;
                            }
                            w = 0;
                        } else {
                            w = 148;
                        }
                        x -= 74;
                        if (row != rows || col < 6) {
                            w += 64;
                        }
                    }
                    if (row == rows) {
                        x = startX + 64;
                    } else {
                        x = startX;
                    }
                    w = 64;
                    y += 74;
                }

            }
            break;


            case 25:
                if (isReleasedIn(155, 100, 320, 220)) {
                    // The key is sent only when the flag for the selected scene is nonzero.
                    if (unlockFlags[selections[activeSlot]][0] != 0) {
                        keyPressed(5308416);
                        keyReleased(5308416);
                        clearPointer();
                    }
                }
                break;
            case 26:
            {
                int i;
                for (i = 0; i < eventData[0].length; i++) {
                    // Icon boxes are 66 apart starting at x = 159. Icon 2 starts at 291.
                    if (isPressedIn(155 + (i * 66) + 4, 33, 66, 66)) {
                        selections[activeSlot] = i;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                    // A release anywhere in the centre panel confirms on the first pass of the
                    // loop.
                    if (isReleasedIn(155 + (i * 66) + 4, 33, 66, 66) || isReleasedIn(155, 100, 320, 220)) {
                        keyPressed(5);
                        keyReleased(5);
                        choiceChanged[activeSlot] = true;
                        clearPointer();
                        break;
                    }
                }
            }
            break;


            case 27:
            {
                int itemX = 28;
                // Types 0 and 1 show no choice icons.
                if (carStates[selections[activeSlot]] != 0 && carStates[selections[activeSlot]] != 1) {
                    for (int i = 0; i < paintColors[selections[activeSlot]].length; i++) {
                        if (isPressedIn(itemX, 212, 62, 62)) {
                            selections[activeSlot + 1] = i;
                            choiceChanged[activeSlot + 1] = true;
                        }
                        // A release confirms only on the icon that is already selected.
                        if (isReleasedIn(itemX, 212, 62, 62) && selections[activeSlot + 1] == i) {
                            if (!actionPending) {
                                keyPressed(5);
                                keyReleased(5);
                                clearPointer();
                            }
                        }

                        // Icons 0 and 1 sit on the left and the rest jump 310 further right: x =
                        // 28, 98, 478, 548.
                        if (i == 1) {
                            itemX += 70 + 310;
                        } else {
                            itemX += 70;
                        }
                    }
                }
                if (isReleasedIn(190, 200, 260, 90)) {
                    // One release in the centre area is swallowed when skipNextRelease is set.
                    if (skipNextRelease) {
                        skipNextRelease = false;
                        break;
                    }
                    if (!actionPending) {
                        keyPressed(5);
                        keyReleased(5);
                        clearPointer();
                    }
                }
            }
            break;
            case 29:
                if (isReleasedIn(239, 145, 70, 70)) {
                    keyPressed(5);
                    keyReleased(5);
                    tabIconPressed = false;
                    clearPointer();
                }
                break;
            case 30:
                if (!actionPending) {
                    for (int i = 0; i < UPGRADE_ROW_COUNT; i++) {
                        // Steps are 70 apart. Step i's box starts at y = 33 + 70 * i.
                        if (isPressedIn(175, UPGRADE_LIST_Y + (i * UPGRADE_ROW_HEIGHT) + 3, 250, 69)) {
                            selections[activeSlot] = i;
                            choiceChanged[activeSlot] = true;
                            break;
                        }
                    }

                    if (skipNextRelease) {
                        skipNextRelease = false;
                    } else if (isReleasedIn(175, UPGRADE_LIST_Y + (UPGRADE_ROW_HEIGHT * selections[activeSlot]) + 3, 250, 69)) {
                        keyPressed(5);
                        keyReleased(5);
                        clearPointer();
                    }

                }
                break;

            case 31:
                if (isReleasedIn(155, 100, 320, 220)) {
                    if (achievements[selections[activeSlot]] != 0) {
                        keyPressed(5308416);
                        keyReleased(5308416);
                        clearPointer();
                    }
                }
                break;
            case 33:
            {
                for (int i = 0; i < PriceTable.amounts.length; i++) {
                    // Item i is centred at x = 174 + 43 * i. Item 0 spans 150 to 198.
                    if (isPressedIn(174 + i * 43 - 24, 59, 48, 74)) {
                        selections[activeSlot] = i;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                    if (isReleasedIn(174 + i * 43 - 24, 59, 48, 74)) {
                        keyPressed(5);
                        keyReleased(5);
                        selections[activeSlot] = i;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                }
            }
            break;
            case 34:
            {
                int i;
                int baseY = 205;
                for (i = 0; i < DIALOG_BUTTON_COUNT; i++) {
                    // Slot boxes start at y = 173 and 257. The choice is written to both selection
                    // slots 1 and 2.
                    if (isPressedIn(165, baseY + (i * 84) - 32, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                        selections[RESET_CONFIRM_SLOT] = i;
                        selections[DIALOG_SELECTION_SLOT] = i;
                        choiceChanged[RESET_CONFIRM_SLOT] = true;
                        choiceChanged[DIALOG_SELECTION_SLOT] = true;
                        break;
                    }
                    if (isReleasedIn(165, baseY + (i * 84) - 32, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                        keyPressed(5);
                        keyReleased(5);
                        break;
                    }
                }

            }
            break;
            case 35:
                if (isReleasedIn(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);
                    clearPointer();
                }
                break;
            case 36:
                if (isReleasedIn(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);
                    clearPointer();
                }
                break;
            case 37:
                if (isReleasedIn(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);
                    clearPointer();
                }


                break;
            case 45:
            case 44:
            {
                for (int i = 0; i < DIALOG_BUTTON_COUNT; i++) {
                    // Rows are 64 apart, starting 25 above listTop.
                    if (isPressedIn(165, listTop + (i << 6) - 25, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                        selections[DIALOG_SELECTION_SLOT] = i;
                        autoLoad = true;
                        choiceChanged[DIALOG_SELECTION_SLOT] = true;
                        break;
                    }
                    // The release is tested against the selected row, not row i.
                    if (isReleasedIn(165, listTop + (selections[DIALOG_SELECTION_SLOT] << 6) - 25, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                        keyPressed(5);
                        keyReleased(5);
                        clearPointer();
                        break;
                    }
                }
            }
            break;
            case 46:
            case 50:
                if (isPressedIn(0, 0, 64, 74)) {
                    backActive = true;
                }
                if (isReleasedIn(0, 0, 64, 74)) {
                    keyPressed(5308416);
                    keyReleased(5308416);
                    backActive = false;
                }

                break;

            case 47:
                if (isReleasedIn(0, 0, 64, 64)) {
                    keyPressed(5308416);
                    keyReleased(5308416);
                    backActive = false;
                }
                // The top band is split in halves sending keys 3 and 4. The bottom band sends 5
                // and 2. The middle band sends 3 and 4 and sets held flags that a release in the
                // same half clears.
                if (isPressedIn(64, 0, 288, 140)) {
                    keyPressed(3);
                }
                if (isPressedIn(352, 0, 288, 140)) {
                    keyPressed(4);
                }

                if (isPressedIn(0, 290, 320, 70)) {
                    keyPressed(5);
                    bottomLeftHeld = true;
                }
                if (isReleasedIn(0, 290, 320, 70)) {
                    bottomLeftHeld = false;
                }

                if (isPressedIn(320, 290, 320, 70)) {
                    keyPressed(2);
                    bottomRightHeld = true;
                }
                if (isReleasedIn(320, 290, 320, 70)) {
                    bottomRightHeld = false;
                }

                if (isPressedIn(0, 140, 320, 150)) {
                    keyPressed(3);
                    leftHeld = true;
                }
                if (isReleasedIn(0, 140, 320, 150)) {
                    leftHeld = false;
                }

                if (isPressedIn(320, 140, 320, 150)) {
                    keyPressed(4);
                    rightHeld = true;
                }
                if (isReleasedIn(320, 140, 320, 150)) {
                    rightHeld = false;
                }

                //マウス座標に応じて画面にポインターのエフェクトを表示
                if (lastTouchX > 0 && lastTouchY > 72 && lastTouchX < 640 && lastTouchY < 340) {
                    // While pressed, the ring grows by 5 per frame up to 20. After release it
                    // shrinks by 5 per frame and is drawn until its size goes negative.
                    if (pointerDown && !pointerUp) {
                        graphics.setColor(heldRingColor);
                        // Four arcs with diameters d to d - 3 draw a ring about 4 pixels thick.
                        graphics.drawArc((lastTouchX - (touchRingSize / 2)), (lastTouchY - (touchRingSize / 2)), touchRingSize, touchRingSize, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 1) / 2)), (lastTouchY - ((touchRingSize - 1) / 2)), touchRingSize - 1, touchRingSize - 1, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 2) / 2)), (lastTouchY - ((touchRingSize - 2) / 2)), touchRingSize - 2, touchRingSize - 2, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 3) / 2)), (lastTouchY - ((touchRingSize - 3) / 2)), touchRingSize - 3, touchRingSize - 3, 0, 360);
                        if (touchRingSize < 20) {
                            touchRingSize += 5;
                        }

                    } else if (touchRingSize >= 0) {
                        graphics.setColor(releasedRingColor);
                        graphics.drawArc((lastTouchX - (touchRingSize / 2)), (lastTouchY - (touchRingSize / 2)), touchRingSize, touchRingSize, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 1) / 2)), (lastTouchY - ((touchRingSize - 1) / 2)), touchRingSize - 1, touchRingSize - 1, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 2) / 2)), (lastTouchY - ((touchRingSize - 2) / 2)), touchRingSize - 2, touchRingSize - 2, 0, 360);
                        graphics.drawArc((lastTouchX - ((touchRingSize - 3) / 2)), (lastTouchY - ((touchRingSize - 3) / 2)), touchRingSize - 3, touchRingSize - 3, 0, 360);
                        touchRingSize -= 5;


                    }
                }

                // Triggered only when the last touch y is between 221 and 229.
                if (lastTouchX > 0 && lastTouchY > 220 && lastTouchX < 640 && lastTouchY < 230) {
                    touchStripHit = true;
                }

                break;
            default:
                break;
        }

        clearPointer();
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable, checked or not, is
     * thrown without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
   static boolean globalFlag;
   private static int labelOffset;
   static int globalCount;
   static int globalIndex;
   static int regionX;
   static int regionY;
   static int regionWidth;
   static int regionHeight;
   static byte modeCode;
   static int endOffset;
   private static int[] itemPositions = new int[GameData.optionLabels.length];
   private static boolean tabsRedrawPending;

   private static void drawSoftkeys(String leftLabel, String rightLabel, int mode) {
      System.out.println("Menu_drawSoftkeys " + softkeyHeld);
      fonts[0].selectPalette(0);
      if(leftLabel != null) {
         // Once a touch lands inside the left area, softkeyHeld stays true. This switches the icon to
         // frame 11.
         if(isPressedIn(561, 296, 79, 64)) {
            softkeyHeld = true;
         }

         if(softkeyHeld) {
            sprites[50].drawFrame(graphics, 11, 595, 315, 0);
         } else {
            sprites[50].drawFrame(graphics, 10, 595, 315, 0);
         }
      }

      if(rightLabel != null) {
         drawStringAt(rightLabel, 1, 3, 357, 36);
      }

   }

   private static void drawArrow(boolean right, int x, int y, boolean animated) {
      // Static frames are 0 and 2. When animated, the frame alternates every 4 ticks of an 8-tick
      // cycle, using 0/1 or 2/3.
      int frame = right?0:2;
      if(animated) {
         frame = frameCounter % 8 < 4?2:3;
         if(right) {
            frame = frameCounter % 8 < 4?0:1;
         }
      }

      sprites[50].drawFrame(graphics, frame, x, y, 0);
   }

   private static void drawHighlightedArrow(boolean right, int x, int y, boolean animated) {
      // Same timing as drawArrow, using frames 4/5 and 6/7.
      int frame = right?4:6;
      if(animated) {
         frame = frameCounter % 8 < 4?6:7;
         if(right) {
            frame = frameCounter % 8 < 4?4:5;
         }
      }

      sprites[50].drawFrame(graphics, frame, x, y, 0);
   }

   private static void drawCareerHub() {
      byte selected = settings[0];
      if(enteringState) {
         selections[activeSlot] = 0;
      }

      saveGraphics();

      // itemPositions: -1 means no marker, 0 means a marker is due but its x is not yet known, and
      // a value above 0 is the marker's x.
      for(int i = 0; i < 4; ++i) {
         itemPositions[i] = -1;
      }

      // Index 0 of carStates is not checked here.
      for(int i = 1; i < carStates.length; ++i) {
         if(carStates[i] == 1) {
            itemPositions[0] = 0;
            break;
         }
      }

      for(int i = 0; i < upgradeStates.length; ++i) {
         for(int k = 1; k < upgradeStates[i].length; ++k) {
            if(upgradeStates[i][k] == 1) {
               itemPositions[1] = 0;
               break;
            }
         }
      }

      for(int i = 0; i < achievements.length; ++i) {
         if(achievements[i] == 1) {
            itemPositions[2] = 0;
            break;
         }
      }

      drawHud(graphics, new StringBuffer().append(Resources.getString(181)).append(" ").toString(), 13, 11, 85, Resources.getString(2), null, false, true);
      fonts[1].selectPalette(0);
      fonts[1].drawString(graphics, driverName,  390, 12, 6);
      int iconFrame = carTable[selected][4];
      int spriteId = carTable[selected][2];
      sprites[spriteId].selectPalette(equippedUpgrades[selected][0]);
      sprites[spriteId].drawFrame(graphics, 0, 215, 83, 0);
      sprites[51].drawFrame(graphics, iconFrame, 100, 58, 0);
      // Only a positive carTable[selected][5] adds sprite 47. Its frame equals the selected
      // index, placed relative to the body's first module.
      if(carTable[selected][5] > 0) {
         int offsetY = sprites[spriteId].getFrameModuleY(0, 0);
         int offsetX = sprites[spriteId].getFrameModuleX(0, 0);
         sprites[47].selectPalette(equippedUpgrades[selected][1]);
         sprites[47].drawFrame(graphics, selected, offsetX + 215 + 62, offsetY + 83 + 51, 0);
      }

      for(int i = 0; i < GameData.optionLabels.length; ++i) {
         if(isPressedIn(150, 133, 340, 94)) {
            centerHovered = true;
         }

         int palette;
         if(centerHovered) {
            palette = 0;
         } else {
            palette = 1;
         }

         fonts[1].selectPalette(palette);
         sprites[50].drawFrame(graphics, backgroundFrame, 310, 180, 3);
         drawTextAt(GameData.optionLabels[selections[activeSlot]], 1, 250, 180, 6);
         // The marker x is taken from the measured label width plus 4 px the first time the label
         // is drawn.
         if(itemPositions[selections[activeSlot]] == 0) {
            itemPositions[selections[activeSlot]] = 250 + Sprite.lastWidth + 4;
         }

         sprites[34].drawFrame(graphics, GameData.optionIcons[selections[activeSlot]], 215, 175, 0);
      }

      choiceChanged[activeSlot] = false;
      restoreGraphics();
      drawCachedFrame();

      for(int i = 0; i < GameData.optionLabels.length; ++i) {
         // Markers blink, showing for 5 frames of every 10.
         if(itemPositions[i] > 0 && frameCounter % 10 < 5) {
            sprites[34].drawFrame(graphics, 24, itemPositions[i], 176, 0);
         }
      }

      // A touch inside an arrow area latches its pressed look until the touch is released there.
      if(isPressedIn(3, 133, 94, 94)) {
         leftPressed = true;
      }

      if(isPressedIn(543, 133, 94, 94)) {
         rightPressed = true;
      }

      if(leftPressed) {
         drawHighlightedArrow(false, 55, 174, true);
      } else {
         drawArrow(false, 55, 174, true);
      }

      if(rightPressed) {
         drawHighlightedArrow(true, 585, 174, true);
      } else {
         drawArrow(true, 585, 174, true);
      }

      // Releasing inside a touch area replays a key press and release, so touch follows the same
      // path as the keys.
      if(isReleasedIn(3, 133, 94, 94)) {
         GloftASP4.canvas.keyPressed(1);
         GloftASP4.canvas.keyReleased(1);
         leftPressed = false;
      }

      if(isReleasedIn(543, 133, 94, 94)) {
         GloftASP4.canvas.keyPressed(2);
         GloftASP4.canvas.keyReleased(2);
         rightPressed = false;
      }

      if(isReleasedIn(150, 133, 340, 94)) {
         GloftASP4.canvas.keyPressed(5);
         GloftASP4.canvas.keyReleased(5);
         centerHovered = false;
         clearPointer();
         fullRedrawPending = true;
      }

      // Confirming an option applies it through selectOption.
      if(checkNavKeys(activeSlot, GameData.optionLabels.length, 11, 12, true)) {
         selectOption(selections[activeSlot]);
      }

      setClipRegion(570, 296, 70, 64);
      // A negative keyState entry is taken as a key hit. Entry 19 leaves the screen here.
      if(keyState[19] < 0) {
         popChoice();
         // Leaving from slot 1 also reloads resources.
         if(activeSlot == 1) {
            Resources.playSound(0, 0, 1);
         }
      }

   }

   private static void drawStatsScreen() {
      if(enteringState) {
         // Counts are rebuilt and the panel is drawn only on entry. Later frames repaint the
         // cached frame.
         for(int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
         }

         for(int i = 0; i < bestRanks.length; ++i) {
            for(int k = 0; k < bestRanks[i].length; ++k) {
               // Each rank value 0, 1 or 2 is tallied separately. Other values are not counted.
               if(bestRanks[i][k] == 0) {
                  ++counts[0];
               } else if(bestRanks[i][k] == 1) {
                  ++counts[1];
               } else if(bestRanks[i][k] == 2) {
                  ++counts[2];
               }
            }
         }

         for(int i = 0; i < carStates.length; ++i) {
            if(carStates[i] == 2) {
               ++counts[3];
            }
         }

         for(int i = 0; i < achievements.length; ++i) {
            if(achievements[i] != 0) {
               ++counts[4];
            }
         }

         saveGraphics();
         drawHud(graphics, Resources.getString(192), 13, 11, 0, null, null, false, true);
         if(driverName != null) {
            fonts[1].selectPalette(0);
            drawStringAt(driverName, 1, 320, 50, 17);
         }

         fonts[1].selectPalette(1);
         drawTextAt(310, 1, 320, 70, 17);
         fonts[1].selectPalette(2);
         drawTextAt(311 + labelOffset, 1, 320, 31, 17);
         fonts[1].selectPalette(1);
         drawStringAt(Resources.getString(195), 1, 332, 245, 24);
         drawStringAt(new StringBuffer().append(String.valueOf(allyCount)).append("%").toString(), 1, 337, 245, 20);
         fonts[0].selectPalette(0);
         fonts[1].selectPalette(1);
         int y = 105;

         for(int i = 0; i < 5; ++i) {
            drawStringAt(Resources.getString(StatLabels.ids[i]), 1, 332, y, 24);
            String text = String.valueOf(counts[i]);
            // The totals 10 and 3 are fixed in the text, not taken from the array lengths.
            if(i == 3) {
               text = new StringBuffer().append(text).append("/10").toString();
            } else if(i == 4) {
               text = new StringBuffer().append(text).append("/3").toString();
            }

            drawStringAt(text, 1, 337, y - 1, 20);
            y += 28;
         }

         restoreGraphics();
      }

      drawCachedFrame();
      String leftLabel = Resources.getString(2);
      String rightLabel = null;
      drawSoftkeys(leftLabel, rightLabel, 0);
      if(keyState[19] < 0) {
         popChoice();
      }

   }

   private static void drawCarUpgrades() {
      byte selected = settings[0];
      int y = 36;
      // Count of options on the current tab. Tab 0 uses the length of paintColors instead.
      byte optionCount = upgradeOptionCounts[upgradeTab];
      drawTabPage(upgradeTab);
      short[] stats = baseStats[settings[0]];
      // previewUpgrades holds the previewed parts and equippedUpgrades the equipped ones. Each stat is computed
      // from both so they can be compared.
      computeStats(previewStats, previewUpgrades);
      computeStats(equippedStatBonuses, equippedUpgrades[settings[0]]);
      int statY = 55;

      for(int i = 0; i < 4; ++i) {
         fonts[0].selectPalette(1);
         int current = applyStat(stats[i], i + 1, equippedStatBonuses);
         int preview = applyStat(stats[i], i + 1, previewStats);
         drawStatBar(current, preview, i, 296, statY);
         if(i == 0) {
            int unitId = metricUnits?21:22;
            int speed;
            // shown in miles unless metric units are on
            if(!metricUnits) {
               // Integer division truncates. A preview of 200 is shown as 200000 / 1609 = 124.
               speed = preview * 1000 / 1609;
            } else {
               speed = preview;
            }

            drawStringDefault(new StringBuffer().append(speed).append(" ").append(Resources.getString(unitId)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               // Palette 3 marks a preview above the equipped value and palette 4 one below it.
               fonts[0].selectPalette(current < preview?3:4);
               drawStringDefault(new StringBuffer().append(speed).append("").toString(), 0, 360, statY, 20, false);
            }
         } else if(i == 2) {
            // Stat 2 is kept in tenths, so 57 is shown as "5.7".
            String decimal = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
            drawStringDefault(new StringBuffer().append(decimal).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               fonts[0].selectPalette(current < preview?4:3);
               drawStringDefault(decimal, 0, 360, statY, 20, false);
            }
         } else {
            drawStringDefault(new StringBuffer().append(preview).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               fonts[0].selectPalette(current < preview?3:4);
               drawStringDefault(new StringBuffer().append(preview).append("").toString(), 0, 360, statY, 20, false);
            }
         }

         statY += 14;
      }

      // The panel is repainted only on entry or after a choice change. Other frames rely on
      // drawCachedFrame.
      if(choiceChanged[activeSlot] || enteringState) {
         if(enteringState) {
            // On entry the cursor starts on the equipped option.
            selections[activeSlot] = equippedUpgrades[selected][upgradeTab];
         }

         graphics.setColor(16777215);
         graphics.fillRect(175, 30, 254, 289);
         graphics.setColor(0);
         graphics.fillRect(177, 32, 250, 285);
         if(upgradeTab == 0) {

            // Each colour swatch is 60 px tall on a 70 px pitch. The highlight rectangle is 2 px
            // larger on every side.
            for(int i = 0; i < paintColors[selected].length; ++i) {
               if(i == selections[activeSlot]) {
                  graphics.setColor(5560319);
                  graphics.fillRect(223, y - 2, 164, 64);
               }

               graphics.setColor(paintColors[selected][i]);
               graphics.fillRect(225, y, 160, 60);
               y += 70;
            }
         } else {
            y += 25;

            for(int i = 0; i < optionCount; ++i) {
               graphics.setColor(5211028);
               graphics.fillRect(200, y - 25, 210, 64);
               if(selections[activeSlot] == i) {
                  fonts[0].selectPalette(1);
               } else if(equippedUpgrades[selected][upgradeTab] == i) {
                  fonts[0].selectPalette(2);
               } else {
                  fonts[0].selectPalette(0);
               }

               String name;
               if(i == 0) {
                  name = Resources.getString(257);
               } else {
                  name = new StringBuffer().append(Resources.getString(upgradeOptionNames[upgradeTab][i])).append(" ").append(i).toString();
               }

               drawStringAt(name, 0, 210, y, 20);
               if(upgradeStates[upgradeTab][i] == 1) {
                  // Prices are stored in thousands as a byte. The shown price therefore ranges
                  // from -128000 to 127000.
                  drawStringAt(formatNumber(upgradeOptionStats[upgradeTab][i][0] * 1000), 0, 210, y + 15, 20);
               }

               y += 70;
            }
         }

         restoreGraphics();
         choiceChanged[activeSlot] = false;
      }

      drawCachedFrame();
      if(confirmPending) {
         String text = "";
         int dialogType = 1;
         int option = selections[activeSlot];
         int price = upgradeOptionStats[upgradeTab][option][0] * 1000;
         // In upgradeStates, 0 cannot be equipped, 1 must be bought first, and 2 is set after a
         // purchase. A price and purchase prompt apply only to state 1.
         if(upgradeStates[upgradeTab][option] == 1) {
            // When money cannot cover the price, dialogType stays 1 and no price is drawn.
            if(money < price) {
               text = Resources.getString(11);
            } else {
               text = Resources.getString(6);
               dialogType = 0;
            }
         }

         int result = showChoiceDialog(text, dialogType, 30, 250, 285);
         if(dialogType == 0) {
            fonts[0].selectPalette(2);
            drawStringDefault(formatNumber(price), 0, 320, 58, 17, false);
         }

         // A result of 1 confirms the purchase. The price moves from money to moneySpent and the
         // list repaints with the cursor on row 0.
         if(result == 1) {
            // Any exception is ignored, and changes made before it stand.
            try {
               upgradeStates[upgradeTab][option] = 2;
               money -= price;
               moneySpent += price;
               saveGame();
               choiceChanged[activeSlot] = true;
               tabsRedrawPending = true;
               selections[activeSlot] = 0;
            } catch (Exception e) {
            }
         }
      } else {
         for(int i = 0; i < (upgradeTab == 0?paintColors[selected].length:optionCount); ++i) {
            // Matches the list layout: rows start at y 36 and are 70 px apart.
            int rowY = 36 + 70 * i - 2;
            if(selections[activeSlot] == i) {
               int bounce = frameCounter % 10 < 5?0:-2;
               sprites[50].drawFrame(graphics, 9, bounce + 180, rowY + 12, 0);
            }

            if(i > 0 && upgradeTab > 1) {
               if(upgradeStates[upgradeTab][i] == 0) {
                  sprites[34].drawFrame(graphics, 20, 204, rowY + 15, 0);
               } else if(upgradeStates[upgradeTab][i] == 1 && frameCounter % 10 < 5) {
                  sprites[34].drawFrame(graphics, 24, 204, rowY + 15, 0);
               }
            }
         }

         if(checkNavKeys(activeSlot, upgradeTab == 0?paintColors[selected].length:upgradeOptionCounts[upgradeTab], 11, 12, true)) {
            // Row 0 and tab 0 never ask for payment. Other rows in state 1 open the confirm dialog
            // instead of equipping.
            if(upgradeTab != 0 && selections[activeSlot] > 0 && upgradeStates[upgradeTab][selections[activeSlot]] == 1) {
               confirmPending = true;
               confirmChoice = 1;
            } else if(upgradeStates[upgradeTab][selections[activeSlot]] != 0) {
               equippedUpgrades[selected][upgradeTab] = (byte)selections[activeSlot];
               selectOption(0);
               saveGame();
            }
         }

         // Moving the cursor copies it into previewUpgrades so the preview stats follow it.
         if(keyState[11] < 0 || keyState[3] < 0 || keyState[12] < 0 || keyState[9] < 0) {
            previewUpgrades[upgradeTab] = (byte)selections[activeSlot];
         }

         // Leaving restores the cursor to the equipped choice before the choice is popped.
         if(keyState[19] < 0) {
            selections[activeSlot] = equippedUpgrades[selected][upgradeTab];
            popChoice();
         }
      }

      String leftLabel = Resources.getString(2);
      String rightLabel = null;
      drawSoftkeys(leftLabel, rightLabel, 0);
   }

   private static void drawTabPage(int tab) {
      byte selected = settings[0];
      if(enteringState || tabsRedrawPending) {
         saveGraphics();
         slideOffset = 0;
         drawHud(graphics, Resources.getString(187), 14, 11, 110, Resources.getString(2), null, false, true);
         int iconFrame = carTable[selected][4];
         sprites[51].drawFrame(graphics, iconFrame, 140, 60, 0);
         short[] stats = baseStats[settings[0]];
         computeStats(previewStats, previewUpgrades);
         computeStats(equippedStatBonuses, equippedUpgrades[settings[0]]);
         int y = 55;

         for(int i = 0; i < 4; ++i) {
            fonts[0].selectPalette(1);
            drawStringDefault(Resources.getString(StatLabels.textIds[i]), 0, 286, y, 24, false);
            sprites[34].drawFrame(graphics, 21, 296, y, 0);
            if(screenId == 29) {
               int current = applyStat(stats[i], i + 1, equippedStatBonuses);
               int preview = applyStat(stats[i], i + 1, previewStats);
               drawStatBar(current, preview, i, 296, y);
               if(i == 0) {
                  int unitId = metricUnits?21:22;
                  int speed;
                  // shown in miles unless metric units are on
                  if(!metricUnits) {
                     speed = preview * 1000 / 1609;
                  } else {
                     speed = preview;
                  }

                  drawStringDefault(new StringBuffer().append(speed).append(" ").append(Resources.getString(unitId)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].selectPalette(current < preview?3:4);
                     drawStringDefault(new StringBuffer().append(speed).append("").toString(), 0, 360, y, 20, false);
                  }
               } else if(i == 2) {
                  String decimal = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
                  drawStringDefault(new StringBuffer().append(decimal).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].selectPalette(current < preview?4:3);
                     drawStringDefault(decimal, 0, 360, y, 20, false);
                  }
               } else {
                  drawStringDefault(new StringBuffer().append(preview).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].selectPalette(current < preview?3:4);
                     drawStringDefault(new StringBuffer().append(preview).append("").toString(), 0, 360, y, 20, false);
                  }
               }
            }

            y += 14;
         }

         restoreGraphics();
      }

      // The && binds first, so entering always repaints. A choice change repaints only on screen
      // 30.
      if(choiceChanged[activeSlot] && screenId == 30 || enteringState) {
         saveGraphics();
         int spriteId = carTable[selected][2];
         sprites[spriteId].selectPalette(previewUpgrades[0]);
         sprites[spriteId].drawFrame(graphics, 0, 510, 85, 0);
         if(carTable[selected][5] > 0) {
            int offsetY = sprites[spriteId].getFrameModuleY(0, 0);
            int offsetX = sprites[spriteId].getFrameModuleX(0, 0);
            sprites[47].selectPalette(equippedUpgrades[selected][1]);
            sprites[47].drawFrame(graphics, selected, offsetX + 510 + 62, offsetY + 85 + 51, 0);
         }

         restoreGraphics();
      }

      // On screen 30 after a change, the tab strip is drawn into the saved state. Otherwise the
      // cached frame is painted and the strip is drawn over it.
      if(screenId == 30 && (choiceChanged[activeSlot] || enteringState)) {
         saveGraphics();
      } else {
         drawCachedFrame();
      }

      graphics.setClip(145, 0, 340, 360);
      if(screenId != 30 || enteringState || tabsRedrawPending) {
         // The last index is an extra tab past upgradeTabIcons. It uses icon frame 16 and text 193
         // instead of the tables.
         int tabCount = upgradeTabIcons.length + 1;
         int x = 170 + slideOffset;
         // Start one tab before the current one so the current tab sits second in the strip. With
         // 5 tabs and tab 0, drawing starts at 4 and wraps to 4, 0, 1, 2.
         int first = (tabCount + (tab - 1)) % tabCount;
         if(isPressedIn(239, 145, 70, 70)) {
            centerHovered = true;
         }

         drawPanel(235, 134, 64, 64, centerHovered);

         // four visible tabs; a skipped tab widens the range by one
         for(int slot = first; slot < first + 4; ++slot) {
            int tabIndex = (slot + tabCount) % tabCount;
            // Tab 1 is hidden when carTable[selected][5] is negative. Hidden tabs do not advance
            // x.
            if(carTable[selected][5] >= 0 || tabIndex != 1) {
               if(tabIndex == tabCount - 1) {
                  sprites[36].selectPalette(0);
                  sprites[36].drawFrame(graphics, 16, x, 145, 0);
               } else {
                  int iconId = upgradeTabIcons[tabIndex];
                  if(tab != tabIndex || slideOffset != 0) {
                     sprites[36].selectPalette(1);
                  } else {
                     sprites[36].selectPalette(0);
                  }

                  sprites[36].drawFrame(graphics, iconId, x, 145, 0);
                  if(tabIndex > 1) {
                     for(int k = 1; k < upgradeStates[tabIndex].length; ++k) {
                        if(upgradeStates[tabIndex][k] == 1 && frameCounter % 10 < 5 && screenId == 29) {
                           sprites[34].drawFrame(graphics, 24, x + 2 + 15, 142, 0);
                           break;
                        }
                     }
                  }
               }

               x += 84;
            } else {
               ++first;
            }
         }

         graphics.setClip(0, 0, 640, 337);
         sprites[30].selectPalette(0);
         sprites[30].drawFrame(graphics, 0, 450, 321, 0);
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         fonts[1].selectPalette(1);
         if(tab != tabCount - 1) {
            drawStringAt(Resources.getString(upgradeTabNames[tab]), 1, 8, 116, 20);
            if(tab != 0) {
               fonts[0].selectPalette(0);
               drawStringDefault(Resources.getString(upgradeOptionNames[tab][equippedUpgrades[selected][tab]]), 0, 8, 211, 20, false);
               if(equippedUpgrades[selected][tab] > 0) {
                  drawStringDefault(new StringBuffer().append(" ").append(equippedUpgrades[selected][tab]).toString(), 0, 8 + Sprite.lastWidth, 211, 20, false);
               }
            }
         } else {
            drawTextAt(193, 1, 8, 116, 20);
         }
      }

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // tabsRedrawPending forces exactly one strip redraw and is consumed here.
      tabsRedrawPending = false;
      if(screenId == 29) {
         choiceChanged[activeSlot] = false;
      }

   }

   private static void drawStatBar(int first, int second, int stat, int x, int y) {
      // Full bar length is the base stat scaled by the bonus percentage. For example, a base of
      // 200 with maxUpgradePoints 2 and statPointRates 10 gives 200 * 120 / 100 = 240. The result must be
      // nonzero, since it is used as a divisor below.
      int maxValue = baseStats[settings[0]][stat] * (100 + maxUpgradePoints[stat + 1] * statPointRates[stat + 1]) / 100;
      int startLen;
      int endLen;
      int color;
      // Both values map onto a 54-pixel bar. With a maximum of 240, a value of 120 spans 27 px.
      // The shorter length is always the start, so the coloured segment marks the difference.
      if(first < second) {
         startLen = first * 54 / maxValue;
         endLen = second * 54 / maxValue;
         // For stat 2 the colours are swapped, so a rise shows red and a fall shows green. The
         // decimal readout for stat 2 uses swapped palettes in the same way.
         color = stat == 2?16711680:51200;
      } else {
         startLen = second * 54 / maxValue;
         endLen = first * 54 / maxValue;
         color = stat == 2?51200:16711680;
      }

      int startX = startLen + 296;
      int endX = endLen + 296;

      // slanted bar: light remainder, then the coloured difference
      for(int row = 1; row < 6; ++row) {
         // Row 1 is shifted 5 px right and row 5 only 1 px, which gives the bar its slant.
         int slant = 6 - row;
         if(endX < 350) {
            graphics.setColor(15790320);
            graphics.drawLine(endX + slant, y + row, slant + 350, y + row);
         }

         if(startLen < endLen) {
            graphics.setColor(color);
            graphics.drawLine(startX + slant, y + row, endX + slant, y + row);
         }
      }

   }

    // One frame of the current scene; paint calls it between the frame clock and the key update.
    private static void runFrame() {
        updateGameState();
    }

    // Texts come from Resources.getTextBytes as UTF-8 bytes, which these callers wrap as a String.
    private static String wrapTextString(byte[] bytes, int fontIndex, int maxWidth) {
        try {
            return wrapTextString(new String(bytes, "UTF-8"), fontIndex, maxWidth);
        } catch (java.io.UnsupportedEncodingException e) {
            return wrapTextString(new String(bytes), fontIndex, maxWidth);
        }
    }

    // A String (already wrapped, or one line) passed to drawTextAt or drawText is drawn as
    // drawWrappedText draws it.
    private static void drawTextAt(String text, int fontIndex, int x, int y, int align) {
        drawWrappedText(text, fontIndex, x, y, align);
    }

    private static void drawText(String text, int font, int x, int y, int anchor) {
        drawWrappedText(text, font, x, y, anchor);
    }

    // saveData's RecordStoreException is dropped here: a failed save leaves the game running.
    static void saveGame() {
        try {
            saveData();
        } catch (Exception e) {
        }
    }

    // The chase camera 840 units behind the player, smoothed, and the road view's camera from it.
    private static void updateCamera() {
        anchorY = 272 + (horizonOffset >> 1);
        horizonShift = 0;
        // This is exponential smoothing in 12-bit fixed point. delta 100 gives a weight of
        // 500/4096, about 12% of the gap; delta 820 or more is clamped to 4096 and snaps fully.
        smoothedLateral += Math.min(Math.max(deltaTime * 5, 0), 4096) * (player.lateral - smoothedLateral) >> 12;
        viewSegment = player.segment;
        // Resources.sin[512 - x & 0x7ff] is the cosine of x in a 2048-step table
        if ((segmentPos = player.offset - (840 + viewDistance)) < 0) {
            segmentPos += 1024;
            if (--viewSegment < 0) {
                viewSegment += segmentCount;
            }
            curveShift = -(segmentBends[player.segment] * player.offset) >> 10;
            viewHeight = player.height - (Resources.sin[512 - curveShift & 0x7ff] << 10 >> 12)
                    - (Resources.sin[512 - (curveShift + segmentBends[player.segment]) & 0x7ff] * player.offset >> 12);
        } else {
            curveShift = segmentBends[player.segment] * (1024 - player.offset) >> 10;
            viewHeight = player.height - (Resources.sin[512 - curveShift & 0x7ff] * player.offset >> 12);
        }
        // Same smoothing at rate 3; it snaps fully at delta 1366 or more.
        smoothedPitch += Math.min(Math.max(deltaTime * 3, 0), 4096) * (segmentPitches[viewSegment] - smoothedPitch) >> 12;
        cameraSegment = viewSegment;
        cameraOffset = segmentPos;
        cameraLateral = smoothedLateral;
        // The road view's segmentPitches count from 512, a quarter turn: its direction vector reads
        // sin[heading] and sin[pitch] as the forward part.
        baseAngle = smoothedPitch - 512;
        // The first slice starts at its segment's start: turn it back by the part already driven.
        cameraHeading = 512 - (segmentBends[(viewSegment + 1) % segmentCount] * segmentPos >> 10);
        if (fadeTimer < 0) {
            fadeTimer = 0;
        }
    }

    // Background parallax from the player's place on the track.
    private static void updateTrackScroll() {
        // trackX sums the bends of the segments driven through, so the scroll runs on across them.
        if (player.segment != scrollSegment) {
            trackX += segmentBends[scrollSegment % segmentCount];
            scrollSegment = player.segment;
        }
        int roadX = trackX + (segmentBends[player.segment] * player.offset >> 10);
        // The masked value lies in 0..2047 and maps to 0..639, so scrolling wraps; 1024 gives 320.
        farScrollX = 640 * ((roadX << 7) / farParallax & 0x7ff) >> 11;
        nearScrollX = 640 * ((roadX << 7) / nearParallax & 0x7ff) >> 11;
        int roadY = trackY + (segmentPitches[player.segment] * player.offset >> 10);
        int farPitch = ((Resources.sin[512 - smoothedPitch & 0x7ff] << 13) / farParallax >> 12) + horizonOffset;
        int nearPitch = ((Resources.sin[512 - smoothedPitch & 0x7ff] << 13) / nearParallax >> 12) + horizonOffset;
        farScrollY = farLayerBaseY + (roadY << 2) / farParallax + farPitch;
        nearScrollY = nearLayerBaseY + (roadY << 2) / nearParallax + nearPitch;
    }

    private static int scrollSegment;

    // Resources has no pitch control for the engine channel, so only the easing base is kept.
    private static void updateEngineSound() {
        previousPitch = enginePitch & 0x7ff;
    }

    // The intro of modes 2 and 3: the rolling start runs while the countdown is skipped.
    private static void updateRollingStart(int delta) {
        player.updatePlayer(delta);
        player.move(delta);
        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].updateTraffic(delta);
            trafficCars[i].move(delta);
        }
        updateCamera();
        updateTrackScroll();
    }

    // Scene 48, the bust: the world runs on while the car stops, and the overlay counts down.
    private static void updateWreckSequence() {
        updateRace(deltaTime);
        updateCamera();
        updateTrackScroll();
        if ((countdown -= deltaTime) < 0) {
            countdown = 0;
        }
    }

    // Scene 50: the event's title over the intro.
    private static void drawRaceOverlay() {
        // The event titles are menu texts, which may be unloaded during the race.
        String title = Resources.getString(modeInfo[gameMode][0]);
        if (title != null) {
            fonts[2].selectPalette(0);
            drawStringAt(title, 2, 320, 90, 17);
        }
    }

    // The race frame behind the results.
    private static void drawResultsBackground() {
        renderRoadScene();
        renderForeground();
    }

    // After a reset, derives from the cleared progress what the menu loader derives from a saved
    // one (its steps 35 and 37): the quick race tier and the rank.
    private static void prepareMode() {
        quickRaceTier = findThresholdIndex(money);
        updateRank();
    }
}
