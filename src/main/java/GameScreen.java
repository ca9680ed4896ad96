import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: drives the frame loop, frame timing, pause handling and exit.
public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] mainMenuItems = {172, 173, 174, 192, 175, 176, 177};
  private static int[] mainMenuItemsExtended;
  private static int[] sideMenuItems;
  private static int[] itemOrder;
  private static int[] upgradeTextIds;
  private static int[][] menuScripts;
  private static int[] ranks;
  private static int[][] itemData;
  private static int[][] charData;
  private static int numCharacters;
  static final int[][] armorTable;
  private static int armorCount;
  private static int[][] skillTable;
  private static int[] skillSlots;
  private static boolean confirmPending;
  private static int confirmMode;
  static Graphics graphics;
  static byte[] keyState;
  private static byte[] keyStates;
  private static byte[] keyBuffer;
  static boolean paintSuspended;
  private static boolean hidden;
  private static long frameTimeNow;
  private static boolean running;
  private static int frameCounter;
  /**
   * Milliseconds taken by the last frame, capped at 819.
   */
  static int timeScale;
  private static long lastFrameTime;
  static long elapsedTime2;
  private static long lastKeyTime;
  /**
   * Any negative value ends the run loop and the application.
   */
  private static int screenId;
  private static int mode;
  private static int focusIndex;
  private static int hoverIndex;
  private static byte inputMode;
  static boolean exitRequested;
  private static boolean wasShown;
  private static boolean fastMode;
  private static boolean enteringState;
  private static boolean isOptionsMode;
  private static int deltaTime;
  private static Graphics bufferGraphics;
  private static Image backgroundImage;
  private static Graphics offGraphics;
  private static int adIndex;
  private static int elapsedTime;
  private static Image backImage;
  private static Sprite activeMenu;
  private static Sprite[] bannerSprites;
  private static byte[] savedData;
  private static boolean initialized;
  private static int[] selections;
  private static boolean selectionLocked;
  private static boolean canGoBack;
  private static boolean[] choiceChanged;
  private static int[] counters;
  private static int activeSlot;
  private static int battleRound;
  static byte[] settings;
  static int gameMode;
  private static int[] itemParams;
  private static boolean dialogOpen;
  static boolean isRunning;
  static int[] displayValues;
  private static String playerName;
  private static String bannerText;
  private static int goldCount;
  private static int gemCount;
  private static int levelValue;
  private static int expValue;
  private static boolean loaded;
  private static int selectedItem;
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
  private static int animationCount;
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
  private static Graphics offscreenGraphics;
  private static int animPhase;
  private static int bulletY;
  private static int[] bulletSpeed;
  private static int[] bulletLife;
  private static boolean[] bulletActive;
  private static int bonusTotal;
  private static int bonusTimer;
  private static int bonusCount2;
  static int exitTimer;
  private static Sprite[] effectSprites;
  static Sprite activeEffect;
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
  static int cameraDepth;
  static int comboCount;
  private static int comboTimer;
  private static int comboBonus;
  private static int comboMax;
  static int energy;
  static byte buttonMask;
  private static short[] energyLevels;
  static int raceLap;
  static int raceLapCount;
  static int activeBitCount;
  static int damageDone;
  static int bulletCount;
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
  private static int[][] indexGrid;
  private static byte[] drawFlags;
  static short[][] vertexData;
  static short[][] edgeData;
  static int[] pointX;
  static int[] pointY;
  private static int pointCount;
  static byte[] pointFlags;
  static short[] lineStarts;
  static short[] lineEnds;
  static byte[] lineColors;
  private static int[] heightTable;
  static int[] columnTops;
  static int[] attackList;
  static int[] columnBottoms;
  static int[] bonusScores;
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
  static int[] channelPriority;
  private static int[] channelVolume;
  static int[] channelPan;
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
  static GameObject companion;
  static boolean alive;
  static int cameraDistance;
  static GameObject bonus;
  static int winCount;
  static GameObject leader;
  static GameObject allyEntity;
  static GameObject rival;
  static GameObject[] opponents;
  static int difficulty;
  static int currentScore;
  private static int scoreMultiplier;
  private static int scoreBonus;
  private static String message;
  private static int messageTimer;
  static long elapsedSeconds;
  private static int countdownValue;
  private static int countdownTimer;
  private static int finishTimer;
  private static int finishPosition;
  static boolean gameOver;
  private static int resultTimer;
  private static int resultStep;
  static int highestLevel;
  private static boolean recordBroken;
  private static int[][] recentScores;
  private static int recentScoreCount;
  private static int highlightIndex;
  private static boolean highlightActive;
  static int animFrame;
  static boolean hardMode;
  private static boolean nameEntryActive;
  private static int[] nameChars;
  private static byte[] nameBuffer;
  private static int nameLength;
  private static int nameCursor;
  private static boolean nameConfirmed;
  static final int[] rewardValues;
  private static int rewardIndex;
  private static int rewardTimer;
  private static int rewardTotal;
  private static int[] fontCharCodes;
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
  private static int[] partOffsets;
  private static int[][] partGroups;
  private static int gridColumns;
  private static int gridRows;
  private static int gridIndex;
  private static int[] textWidths;
  private static int textCount;
  private static boolean textDirty;
  private static int textLine;
  private static String[][] keyboardLetters;
  private static int keyboardRow;
  private static int keyboardColumn;
  private static String enteredName;
  private static int[] levelThresholds;
  private static int[] stageLimits;
  private static int[][] eventGoals;
  private static int[][] eventTimes;
  private static int[][] eventRewards;
  private static int[][] eventPenalties;
  private static int[][] eventLevels;
  private static int[] eventOrder;
  private static byte[][] eventResults;
  private static byte[] partsOwned;
  private static byte[] itemsOwned;
  private static byte[][] trophyProgress;
  private static int[][] eventStats;
  private static int bestTime;
  private static int bestScore;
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
  private static boolean cheatEnabled;
  private static boolean cheatUsed;
  private static boolean debugMode;
  private static boolean replayMode;
  private static boolean replayDone;
  private static int replayFrame;

  static {
    int[] allMenuItems = {172, 173, 178, 179, 174, 192, 175, 176, 177};
    mainMenuItemsExtended = new int[]{172, 173, 178, 174, 192, 175, 176, 177};
    sideMenuItems = new int[]{15, 26, 338, 31};
    itemOrder = new int[]{4, 8, 12, 7, 5, 9, 10};
    upgradeTextIds = new int[]{287, 289, 291, 294, 295, 296, 298, 299, 302, 303, 301, 300};
    menuScripts = new int[][]{{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1}, {25, 2, 1, 4},
        {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10}, {20, 2, 10},
        {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
        {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
        {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13},
        {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    // Strictly ascending, 31 entries: steps of 20000 up to 300000 at index 16, then steps of 50000
    // up to 1000000 at index 30.
    ranks = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
        240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
        800000, 850000, 900000, 950000, 1000000};
    int[] costTiers = {8000, 4000, 2000};
    int[] rewardTiers = {5000, 10000, 25000};
    itemData = new int[][]{{234, 5, 298}, {235, 3, 299}, {238, 0, 300}, {236, 2, 301}, {237, 17, 302}, {239, 6, 303}};
    // numCharacters is taken from the array length in the same statement, so it stays 6 as long as
    // rows are added only here.
    numCharacters = (charData = new int[][]{{0, 221, 28, 215, 1}, {3, 224, 28, 215, 1}, {1, 222, 28, 216, 4}, {2, 223, 28, 217, 0},
        {4, 225, 28, 218, 3}, {5, 226, 28, 219, 2}}).length;
    // armorCount must be set before partsOwned is sized from it further down. Static initializers
    // run in textual order, so that allocation must stay below this line.
    armorCount = (armorTable = new int[][]{{0, 0, 37, 204, 13, 36, 2, 0}, {1, 0, 38, 207, 8, 37, 2, 0},
        {2, 0, 39, 212, 3, 33, 1, 65000}, {3, 0, 40, 209, 10, 39, 1, 105000}, {4, 0, 41, 208, 4, -1, 0, 10000},
        {5, 0, 42, 211, 12, 32, 0, 350000}, {6, 0, 43, 206, 9, 38, 0, 135000},
        {7, 0, 44, 210, 2, 35, 0, 240000}, {8, 0, 45, 213, 6, 34, 0, 600000}, {9, 0, 46, 205, 4, -1, 0, 25000}}).length;
    skillTable = new int[][]{{324, -1, 0}, {325, 2, 1}, {326, 4, 3}, {327, 6, 5}, {328, 8, 7}, {329, 10, 9}, {330, 12, 11},
        {331, 15, 14}, {332, -1, 13}};
    skillSlots = new int[]{3, 2, 7, 9};
    graphics = null;
    paintSuspended = false;
    hidden = false;
    running = false;
    frameCounter = 0;
    timeScale = 0;
    lastFrameTime = 0L;
    elapsedTime2 = 0L;
    System.currentTimeMillis();
    lastKeyTime = 0L;
    offGraphics = null;
    itemParams = new int[3];
    animationSpeed = 1;
    recentScores = new int[5][2];
    recentScoreCount = 0;
    nameEntryActive = false;
    // Holds at most 30 bytes; nameLength and nameCursor must stay within that.
    nameBuffer = new byte[30];
    nameLength = 0;
    nameCursor = 0;
    nameConfirmed = false;
    rewardValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    // Some codes exceed 255, so matching against this table must compare ints, not bytes.
    fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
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
    // 27 values, which is 9 × 3. The indexes in partGroups range from 0 to 8.
    partOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
        14, -20, 15};
    partGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    gridColumns = 15;
    gridRows = 14;
    // Sized from GameData, so GameData is initialized while this class initializes.
    textWidths = new int[GameData.entries.length];
    textCount = 0;
    textDirty = false;
    // Four rows of eight. The last row has null cells, so any code walking the grid must skip
    // nulls.
    keyboardLetters = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H"}, {"I", "J", "K", "L", "M", "N", "O", "P"},
        {"Q", "R", "S", "T", "U", "V", "W", "X"}, {"Y", "Z", "DEL", null, " ", null, null, null}};
    // Ascending, 30 entries. Each value appears exactly once across the six rows of five in
    // eventLevels.
    levelThresholds = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
        700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
    // The last entry, 30, equals the number of entries in levelThresholds.
    stageLimits = new int[]{5, 10, 16, 22, 30};
    // Six rows of three values each, descending within a row. eventTimes has the same shape.
    eventGoals = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
    eventTimes = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
        {50000, 30000, 20000}, {200000, 150000, 90000}};
    eventRewards = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
    // The fourth row is all zero, unlike the others.
    eventPenalties = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
    // Six rows of five, matching the 6 × 5 shape of eventResults.
    eventLevels = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
        {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
    eventOrder = new int[]{3, 6, 4, 7, 5, 8};
    // Must keep the same row and column counts as eventLevels.
    eventResults = new byte[6][5];
    partsOwned = new byte[armorCount];
    itemsOwned = new byte[GameData.itemCount];
    trophyProgress = new byte[9][4];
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
    cheatEnabled = false;
    cheatUsed = false;
    debugMode = false;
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
    keyStates = new byte[20];
    setScene(1);
    mode = -1;
    focusIndex = -1;
    hoverIndex = -1;
    inputMode = 0;
    exitRequested = true;
    this.setFullScreenMode(true);
  }

  public final void hideNotify() {
    hidden = true;
    // run() stops calling repaint while this is set; only showNotify clears it again.
    paintSuspended = true;
    confirmMode = 2;
    // Clearing keys here keeps a key that was held when the canvas was hidden from staying pressed
    // afterwards.
    clearKeys();
    try {
      if (!SoundPlayer.isPlaying(0)) {
        return;
      }
      // Channel 0 is stopped outright when its state is 7 or more and only paused below that.
      // Exceptions are swallowed so a sound failure cannot stop the hide.
      if (SoundPlayer.state[0] >= 7) {
        SoundPlayer.stop(0);
        return;
      }
      SoundPlayer.pause(0);
    } catch (Exception ignored) {
    }
  }

  public final void showNotify() {
    exitRequested = true;
    wasShown = true;
    clearKeys();
    // Restarting the frame clock here keeps the hidden interval out of the next timeScale.
    lastFrameTime = System.currentTimeMillis();
    try {
      // Channel 0 resumes only for screenId below 43. From 47 up it is stopped if playing, and
      // from 43 to 46 it is left alone.
      if (screenId < 43) {
        SoundPlayer.resume(0);
      } else if (screenId >= 47 && SoundPlayer.isPlaying(0)) {
        SoundPlayer.stop(0);
      }
    } catch (Exception ignored) {
    }
    // Cleared last, so the loop resumes only after keys, timing and sound have been reset.
    paintSuspended = false;
  }

  public final void paint(Graphics graphics) {
    Graphics canvasGraphics = graphics;
    GameScreen canvas = this;
    if (screenId != screenId) {
      System.out.println(new StringBuffer().append("***  state ").append(screenId).toString());
    }

    // Below 640 pixels wide no frame logic runs. The hide/show pair clears keys, resets
    // lastFrameTime and leaves paintSuspended false, so the loop keeps repainting this warning.
    if (canvas.getWidth() < 640) {
      canvas.drawOrientationWarning(canvasGraphics);
      canvas.hideNotify();
      canvas.showNotify();
    } else if (running && !paintSuspended) {
      // wasShown is set only by showNotify and cleared here, so fastMode is true for exactly the
      // first frame after the canvas is shown again.
      fastMode = wasShown;
      wasShown = false;
      frameTimeNow = System.currentTimeMillis();
      // Milliseconds since the previous frame. lastFrameTime is reset in showNotify, so time spent
      // hidden is not counted here.
      timeScale = (int) (frameTimeNow - lastFrameTime);
      lastFrameTime = frameTimeNow;
      // cap the frame delta after long stalls
      if (timeScale > 819) {
        timeScale = 819;
      }

      elapsedTime2 += (long) timeScale;
      ++frameCounter;

      try {
        GameScreen.graphics = canvasGraphics;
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
      canvas.updateScreen();

      try {
        // serviceRepaints() in run() blocks until this paint returns, so this 30 ms sleep is the
        // only pacing of the repaint loop; removing it makes the loop repaint as fast as the
        // device allows.
        Thread.sleep(30L);
      } catch (Exception ignored) {
      }

      // One-frame latch: enteringState carries the previous frame's isOptionsMode, which is then
      // cleared for the next frame.
      enteringState = isOptionsMode;
      isOptionsMode = false;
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
    GloftASP4.instance.destroyApp(true);
  }
}
