import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: shared state, the name-entry screen, its selection helper and the scene state machine.
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[][] armorTable;
    private static int armorCount;
    private static boolean confirmPending;
    private static int confirmMode;
    static Graphics graphics;
    static byte[] keyState;
    private static int frameCounter;
    static int timeScale;
    static long elapsedTime2;
    private static int screenId;
    private static int mode;
    private static int focusIndex;
    private static int hoverIndex;
    private static byte inputMode;
    static boolean exitRequested;
    private static boolean fastMode;
    private static boolean enteringState;
    private static int deltaTime;
    private static Graphics bufferGraphics;
    private static Image backgroundImage;
    private static int adIndex;
    private static int elapsedTime;
    private static Image backImage;
    private static byte[] savedData;
    private static boolean initialized;
    private static int[] selections;
    private static boolean branchPending;
    private static boolean canGoBack;
    private static boolean[] choiceChanged;
    private static int[] counters;
    private static int activeSlot;
    static byte[] settings;
    static int gameMode;
    private static boolean dialogOpen;
    static boolean isRunning;
    static int[] counters2;
    private static int[] hpValues;
    private static byte[][] bankData;
    private static int[][][] animData;
    private static boolean hasBonus;
    private static int allyCount;
    private static int[] counts;
    private static byte[][] bestRanks;
    private static int[][] bestScores;
    private static int bestScore;
    static int bonusLimit;
    static int score;
    static int bonus2;
    static int cameraY;
    static int eventFlags;
    static Sprite[] sprites;
    private static int[] animTimes;
    private static Sprite[] fonts;
    private static int menuScroll;
    private static boolean menuOpen;
    private static Sprite backdrop;
    private static int gaugeValue;
    private static int frameTimer;
    static int cameraX;
    static int baseCenterX;
    static int baseCenterY;
    static int anchorX;
    static int anchorY;
    static int cameraDepth;
    static int comboCount;
    static byte buttonMask;
    static int bonusCount;
    static int gridOffset;
    static int activeBitCount;
    static int damageDone;
    static int bulletCount;
    static int[] bonusTable;
    static int lastIndex;
    static int extraCount;
    static short[][] frameTable;
    static int[] weights;
    static byte[] flagBytes;
    static short[] animFrames;
    static byte[] byteListA;
    static int difficulty;
    private static boolean hasCharged;
    static int animFrame;
    private static Image titleImage;
    private static Image iconImage;
    private static int fontHeight;
    private static String[][] letterGrid;
    private static int letterRow;
    private static int letterCol;
    private static String inputText;
    private static int[] levelXp;
    private static int[][] rateTable;
    private static int[][] scoreTable;
    private static int[][] characterRates;
    private static int[][] altCharacterRates;
    private static int[] bonusTable2;
    private static byte[][] unlockFlags;
    private static int progress;
    private static int dialogSpeed;
    private static int[][] bonusTable3;
    private static boolean choiceSelected;
    private static int cooldown;
    private static boolean leftHovered;
    private static boolean rightHovered;
    private static boolean autoLoad;

    // Name-entry screen: draws the letter grid, edits the typed text and moves the selection.
    private static void updateNameEntry() {
        int rows = letterGrid.length;
        int columns = letterGrid[0].length;
        // Entering with text already typed means the name is finished, so the screen is left
        // straight away. Otherwise the cursor and text are reset and the static background is
        // drawn once.
        if (enteringState) {
            if (inputText != null && inputText.length() > 0) {
                if (mode == 16) {
                    selectOption(0);
                    return;
                }
                popChoice();
                return;
            }
            letterRow = 0;
            letterCol = 0;
            inputText = new String();
            letterGrid[rows - 1][3] = "OK";
            saveGraphics();
            graphics.setColor(0);
            graphics.setClip(0, 0, 640, 360);
            graphics.fillRect(0, 0, 640, 360);
            fonts[1].setPalette(1);
            drawStringAt(Resources.getString(189), 1, 320, 3, 17);
            sprites[34].paintFrame(graphics, 33, 313, 30, 0);
            sprites[34].paintFrame(graphics, 25, 313, 30, 0);
            restoreGraphics();
        }
        drawCachedFrame();
        // Cells are 64 wide with a 10 px gap, so a row spans columns*74 - 10. With 8 columns that
        // is 582, and the rightmost cell starts at (640 - 582) / 2 + 582 - 64 = 547. Columns are
        // then drawn right to left, 74 px apart.
        int gridWidth = columns * 74 - 10;
        int rowStartX;
        int cellX = rowStartX = (640 - gridWidth >> 1) + gridWidth - 64;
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
                        fonts[1].setPalette(1);
                    } else {
                        fonts[1].setPalette(0);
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
        fonts[1].setPalette(1);
        drawStringAt(inputText, 1, 320, 27, 17);
        // Blinking cursor after the typed text
        if (inputText.length() < 8 && frameCounter % 10 < 5) {
            fonts[1].measureSubstring(inputText, 0, inputText.length());
            int textWidth = Sprite.lastWidth;
            int cursorX = (640 - textWidth >> 1) + textWidth + 2;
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
            int textLength = inputText.length();
            if (key.equals("OK")) {
                if (textLength > 0) {
                    // Trimming can never empty the string. A space is only appended after at least
                    // one character, and DEL removes only from the end, so the first character is
                    // never a space.
                    while (inputText.substring(inputText.length() - 1).equals(" ")) {
                        inputText = inputText.substring(0, inputText.length() - 1);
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
                    inputText = new StringBuffer().append(inputText).append(" ").toString();
                }
            } else if (key.equals("DEL")) {
                if (textLength > 0) {
                    inputText = inputText.substring(0, textLength - 1);
                }
            } else if (textLength < 8) {
                inputText = new StringBuffer().append(inputText).append(key).toString();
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
            inputText = null;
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
        int i = 0;
        int i2 = 0;
        // deltaTime is timeScale scaled by 4096/1000, so 66 gives 270. Fast mode pins it at 273,
        // about 4096/15.
        if (fastMode) {
            deltaTime = 273;
        } else {
            deltaTime = (timeScale << 12) / 1000;
        }
        // Scenes numbered 47 and above can be skipped with fast mode or key 18. The skipped scene
        // is kept in hoverIndex before switching to scene 43.
        if (screenId >= 47 && (fastMode || keyState[18] < 0)) {
            Resources.stopSound(0);
            hoverIndex = screenId;
            setScene(43);
            clearKeys();
        }
        switch (screenId) {
            case 0:
                // This scene does one step per frame, with inputMode as the step counter: clear,
                // save, wait for sound 0 to end, then leave.
                if (inputMode == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 640, 360);
                    if (Resources.options[0] < 7) {
                        Resources.resetDefaults();
                    }
                    inputMode = (byte) (inputMode + 1);
                    break;
                } else if (inputMode == 1) {
                    saveGame();
                    inputMode = (byte) (inputMode + 1);
                    break;
                } else if (inputMode == 2) {
                    if (!Resources.isSoundPlaying(0)) {
                        inputMode = (byte) (inputMode + 1);
                        break;
                    }
                    break;
                } else {
                    setScene(-1);
                    break;
                }
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                // The first frame only clears the screen; allocation happens on the second.
                if (inputMode == 1) {
                    GameObject.cache = null;
                    menuScroll = 0;
                    menuOpen = false;
                    dialogOpen = false;
                    isRunning = true;
                    sprites = new Sprite[54];
                    fonts = new Sprite[3];
                    // Sprite.tempBuffer and animTimes are the same 10000-int array, so writes
                    // through one show through the other.
                    Sprite.tempBuffer = animTimes = new int[10000];
                    settings = new byte[6];
                    // armorCount must already be set, since it sizes bankData.
                    bankData = new byte[armorCount][9];
                    counters2 = new int[22];
                    selections = new int[10];
                    choiceChanged = new boolean[10];
                    counters = new int[10];
                    branchPending = true;
                    counts = new int[5];
                    hpValues = new int[5];
                    adIndex = -1;
                    Resources.initSound(8, 100);
                    canGoBack = false;
                    hasBonus = false;
                    bestRanks = new byte[6][5];
                    bestScores = new int[6][5];
                    resetGame();
                    initialized = true;
                    Resources.openPack("/4");
                    backImage = Resources.loadImage(0);
                    Resources.closePack();
                    elapsedTime = 0;
                    setScene(2);
                }
                inputMode = (byte) (inputMode + 1);
                break;
            case 2:
                // Loading is spread over frames, one gaugeValue step per frame, so the screen
                // keeps redrawing between steps.
                try {
                    setClipRegion(0, 0, 640, 360);
                    graphics.setColor(16777215);
                    fillClipped(0, 0, 640, 360);
                    graphics.drawImage(backImage, (640 - backImage.getWidth()) >> 1, (360 - backImage.getHeight()) >> 1, 20);
                    switch (gaugeValue) {
                        case 1:
                            ScreenSetup.init(GloftASP4.midlet, GloftASP4.canvas, 640, 360);
                            GameScreen.loadGame();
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
                            // Suffix 0 is used while adIndex is still -1.
                            Resources.openPack(new StringBuffer().append("/3").append(StringTable.suffixes[adIndex == -1 ? 0 : adIndex]).toString());
                            break;
                        case 6:
                            Resources.loadData(2);
                            Resources.closePack();
                            break;
                        case 7:
                            bufferGraphics = (backgroundImage = Image.createImage(640, 360)).getGraphics();
                            break;
                        case 8:
                            Resources.openPack("/5");
                            break;
                        case 9:
                            loadFont(0, 0);
                            fonts[0].cacheModules(0, 0, -1, -1);
                            fonts[0].finishCache();
                            break;
                        case 10:
                            loadFont(1, 1);
                            fonts[1].cacheModules(0, 0, -1, -1);
                            fonts[1].cacheModules(1, 0, -1, -1);
                            fonts[1].finishCache();
                            break;
                        case 11:
                            loadBackgroundImage();
                            break;
                    }
                    // elapsedTime adds up deltaTime. After the steps, the screen waits until it
                    // passes 16384, four times 4096.
                    elapsedTime += deltaTime;
                    if (gaugeValue <= 13) {
                        gaugeValue++;
                        break;
                    } else if (elapsedTime > 16384) {
                        // With adIndex unset the next scene is 11 and adIndex becomes 0. Otherwise
                        // the next scene is 12.
                        if (adIndex == -1) {
                            adIndex = 0;
                            loadSpriteIntoCache(49, false);
                            loadSpriteIntoCache(50, true);
                            startScene(11, 12);
                            break;
                        }
                        if (adIndex == -1) {
                            adIndex = 0;
                        }
                        savedData = Resources.getTextBytes(2);
                        startScene(12, 14);
                        backImage = null;
                        break;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            case 10:
                // Fast mode frees the loaded resources and restarts this sequence from step 0.
                if (fastMode) {
                    Resources.unloadAll();
                    backgroundImage = null;
                    bufferGraphics = null;
                    System.gc();
                    inputMode = (byte) 0;
                }
                if (inputMode == 0) {
                    prepareLoad();
                    inputMode = (byte) (inputMode + 1);
                } else if (inputMode == 1) {
                    System.gc();
                    bufferGraphics = (backgroundImage = Image.createImage(640, 360)).getGraphics();
                    inputMode = (byte) (inputMode + 1);
                } else if (inputMode == 2) {
                    // adIndex is used directly here and must not be -1.
                    Resources.openPack(new StringBuffer().append("/3").append(StringTable.suffixes[adIndex]).toString());
                    Resources.loadStrings(0, 0);
                    Resources.closePack();
                    inputMode = (byte) (inputMode + 1);
                } else if (inputMode == 3) {
                    setScene(18);
                }
                // The bar shows inputMode out of 4 steps.
                drawBar(320, 175, inputMode, 4);
                break;
            case 11:
                updateMenu();
                break;
            case 12:
                if (fastMode) {
                    frameTimer = 0;
                    Resources.closePack();
                    unloadResources();
                    titleImage = null;
                    iconImage = null;
                    System.gc();
                    inputMode = (byte) 0;
                }
                // Without a backdrop, step 1 first reloads it from pack "/5". With one, loading
                // goes straight to step 2.
                if (inputMode == 0) {
                    if (backdrop == null) {
                        inputMode = (byte) 1;
                        break;
                    } else {
                        prepareLoad();
                        inputMode = (byte) 2;
                        break;
                    }
                } else if (inputMode == 1) {
                    if (backdrop == null) {
                        Resources.openPack("/5");
                        loadBackgroundImage();
                        Resources.closePack();
                    }
                    prepareLoad();
                    frameTimer = 0;
                    inputMode = (byte) (inputMode + 1);
                    break;
                } else if (inputMode == 2) {
                    // exitRequested drops the backdrop and restarts the gauge from zero.
                    if (exitRequested) {
                        backdrop = null;
                        System.gc();
                        gaugeValue = 0;
                        frameTimer = 0;
                        exitRequested = false;
                    }
                    drawBar(320, 175, gaugeValue, 39);
                    // A false result means loading goes on next frame.
                    if (!runLoadStep()) {
                        break;
                    }
                    // Before switching to scene 35, bonusTable3[0][1] is credited to score, and
                    // score is added to bestScore.
                    if (focusIndex == 35) {
                        if (gameMode == 5) {
                            if (difficulty == 0) {
                                bonusTable3[0][1] = characterRates[settings[1]][1];
                            }
                        } else if (gameMode == 4) {
                            if (hasCharged) {
                                bonusTable3[0][1] = altCharacterRates[settings[1]][1];
                            }
                        } else if (difficulty < 3) {
                            bonusTable3[0][1] = scoreTable[gameMode][difficulty];
                        }
                        score += bonusTable3[0][1];
                        bestScore += score;
                        checkMilestones();
                        int previousProgress = progress;
                        dialogSpeed = 0;
                        // progress never goes past levelXp[29]. Reaching it increments allyCount
                        // once, and later runs skip this branch entirely.
                        if (previousProgress < levelXp[29]) {
                            if (gameMode == 5) {
                                if (difficulty == 0) {
                                    dialogSpeed = characterRates[settings[1]][0];
                                }
                            } else if (gameMode == 4) {
                                if (hasCharged) {
                                    dialogSpeed = altCharacterRates[settings[1]][0];
                                }
                            } else if (difficulty < 3) {
                                dialogSpeed = rateTable[gameMode][difficulty];
                            }
                            // settings[4] == 2 adds a fifth, so 50 becomes 60. Integer division
                            // drops the fraction, so 4 stays 4.
                            if (settings[4] == (byte) 2) {
                                dialogSpeed += dialogSpeed / 5;
                            }
                            progress += dialogSpeed;
                            if (progress >= levelXp[29]) {
                                allyCount++;
                                progress = levelXp[29];
                            }
                            checkLevelRewards();
                        }
                        saveGame();
                        Resources.playSound(1, 0, 1);
                    } else if (focusIndex != 14 && focusIndex != 18) {
                        Resources.playSound(0, 0, 1);
                    }
                    // canGoBack is set for every target except 14.
                    if (focusIndex != 14) {
                        canGoBack = true;
                    }
                    clearKeys();
                    setScene(focusIndex);
                    break;
                } else {
                    break;
                }
            case 13:
                titleImage = null;
                iconImage = null;
                prepareLoad();
                // Step 0 waits for sound 0 to finish, and step 1 unloads and switches scene.
                // prepareLoad runs on every frame of this scene.
                if (inputMode == 1) {
                    unloadResources();
                    setScene(focusIndex);
                    break;
                } else if (!Resources.isSoundPlaying(0)) {
                    inputMode = (byte) (inputMode + 1);
                    break;
                } else {
                    break;
                }
            case 14: {
                if (enteringState || fastMode) {
                    selections[0] = 0;
                }
                graphics.setColor(14607345);
                fillClipped(0, 0, 640, 360);
                fonts[1].lineSpacing = 1;
                measureText(wrapTextString(Resources.getTextBytes(12), 1, 640), 1, 320, 130, 3);
                for (int option = 0; option < 2; option++) {
                    // Options sit 84 px apart from y 180, at 180 and 264. The arrow is drawn 3 px
                    // above the selected one.
                    int optionY = (option * 84) + 180;
                    sprites[50].paintFrame(graphics, fontHeight, 320, optionY, 3);
                    if (option == selections[0]) {
                        if (GameScreen.autoLoad) {
                            fonts[1].setPalette(0);
                        } else {
                            fonts[1].setPalette(1);
                        }
                    } else {
                        fonts[1].setPalette(1);
                    }
                    measureText(wrapTextString(Resources.getTextBytes(option + 13), 1, 640), 1, 320, optionY, 3);
                }
                drawArrow(true, 193, ((selections[0] * 84) + 180) - 3, true);
                if (checkNavKeys(0, 2, 11, 12, true)) {
                    // hasBonus is true only when the second option is chosen.
                    hasBonus = selections[0] == 1;
                    applyVolume();
                    Resources.playSound(0, 0, 1);
                    canGoBack = true;
                    setScene(15);
                }
                break;
            }
            case 15:
                if (exitRequested) {
                    exitRequested = false;
                }
                setClipRegion(0, 0, 640, 360);
                drawCachedFrame();
                // The prompt blinks with a 512-unit period. It is visible while the low 9 bits are
                // at most 255, half of each period.
                if ((elapsedTime2 & 511) <= 255) {
                    fonts[1].lineSpacing = 1;
                    measureText(wrapTextString(Resources.getTextBytes(4), 1, 630), 1, 320, 310, 33);
                }
                drawFooter(true);
                drawProgress();
                if (GameScreen.hasReleasedKey()) {
                    setScene(16);
                }
                break;
            case 16:
                updateRaceResults();
                break;
            case 17:
                if (runMessageBox(1)) {
                    selectOption(selections[1]);
                }
                break;
            case 21:
                updateNameEntry();
                break;
            case 22:
                choiceSelected = false;
                drawUpgradeScreen();
                break;
            case 23:
                drawStatsScreen();
                break;
            case 25:
                updateGarage();
                break;
            case 26: {
                if (enteringState) {
                    // On entry, slot 4 is preselected when mode is 33, otherwise slot 0.
                    if (mode == 33) {
                        selections[activeSlot] = 4;
                    } else {
                        selections[activeSlot] = 0;
                    }
                }
                drawCards(selections[activeSlot]);
                if (isPressedIn(49, 42, 94, 105)) {
                    leftHovered = true;
                } else if (isPressedIn(490, 42, 94, 105)) {
                    rightHovered = true;
                }
                GloftASP4.canvas.drawTitleBar(99, 540, 92);
                if (leftHovered) {
                    drawSideArrow(false, 99, 102, true);
                } else {
                    drawArrow(false, 99, 102, true);
                }
                if (rightHovered) {
                    drawSideArrow(true, 543, 102, true);
                } else {
                    drawArrow(true, 543, 102, true);
                }
                byte character = settings[1];
                int armorIndex = bonusTable2[character];
                if (confirmPending) {
                    short lineHeight = fonts[0].moduleHeights[2];
                    showChoiceDialog("", 1, 30, 250, 285);
                    fonts[0].setPalette(1);
                    int textY = measureText(wrapTextString(Resources.getTextBytes(9), 0, 150), 0, 320, 120, 17);
                    measureText(wrapTextString(Resources.getTextBytes(10), 0, 150), 0, 320, (textY + 90) + (lineHeight * 3) + 50, 17);
                    int nameY = textY + 90 + lineHeight;
                    fonts[0].setPalette(1);
                    drawTextBlock(wrapTextString(Resources.getTextBytes(armorTable[armorIndex][3]), 0, 150), 0, 320, nameY + 30, 17);
                } else {
                    if ((frameCounter % 16) < 8) {
                        fonts[1].setPalette(0);
                        drawStringAt(Resources.getString(337), 1, 320, 305, 17);
                    }
                    // A choice is accepted only when its unlock flag is non-zero. Picking slot 4
                    // while settings[0] differs from the character's armor index asks for
                    // confirmation first.
                    if (checkNavKeys(activeSlot, animData[settings[1]].length, 13, 14, true) && unlockFlags[settings[1]][selections[activeSlot]] != (byte) 0) {
                        if (settings[0] != armorIndex && selections[activeSlot] == 4) {
                            confirmPending = true;
                            confirmMode = 1;
                        } else {
                            settings[2] = (byte) selections[activeSlot];
                            // An entry whose first animation value is 5 leads to option 1 rather
                            // than 0.
                            if (animData[settings[1]][selections[activeSlot]][0] == 5) {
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
                updateShop();
                break;
            case 33:
                updateCredits();
                break;
            default:
                updateStateGroupA();
                break;
        }
        // Counts every frame, whatever the scene.
        animFrame++;
    }
}
