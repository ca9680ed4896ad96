import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] optionIds;
    private static int[] questIds;
    private static int[][] itemData;
    private static int animationCount;
    static final int[][] armorTable;
    static Graphics graphics;
    static byte[] keyState;
    private static int screenId;
    private static int mode;
    private static byte inputMode;
    static boolean exitRequested;
    private static boolean fastMode;
    private static boolean enteringState;
    private static Image backgroundImage;
    private static int adIndex;
    private static int[] selections;
    private static boolean branchPending;
    private static boolean[] choiceChanged;
    private static int[] counters;
    private static int activeSlot;
    private static int battleRound;
    static byte[] settings;
    static int gameMode;
    private static int[] itemParams;
    static boolean isRunning;
    private static String playerName;
    private static String bannerText;
    private static int goldCount;
    private static int gemCount;
    private static int levelValue;
    private static int expValue;
    private static boolean loaded;
    private static int selectedItem;
    private static int[] cacheIntsB;
    private static byte[][] bankData;
    private static byte[] byteTable;
    private static byte[] cacheBytesD;
    private static int[] objectTimers;
    private static byte codeByte;
    private static int[][][] animData;
    private static boolean gameReady;
    private static boolean hasBonus;
    private static int bonusLevel;
    private static int comboCount2;
    static int trackPosition;
    static int trackLength;
    static int lapCount;
    static int eventFlags;
    static boolean isPaused;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    private static byte[] helpText;
    private static int gaugeValue;
    private static int frameTimer;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int horizonY;
    static int roadWidth;
    static int segmentIndex;
    static int[] segmentOffsets;
    static byte[] segmentTypes;
    static boolean replayMode;
    static int stageLength;
    static short[][] frameTable;
    static short[][] edgeVertices;
    static short[][] faceVertices;
    static int[] lapTimes;
    static int maxLevel2;
    private static int keyIndex;
    private static int slideOffset;
    private static int[][] layoutTable;
    private static byte[] achievements;
    private static boolean leftHovered;
    private static boolean rightHovered;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean centerHovered;

    /**
     * Handles screens 18, 29, 30 and 31 and passes any other screenId on to updateStateGroupB.
     */
    private static void updateStateGroupA() {
        int first = 0;
        int second = 0;
        switch(screenId) {
        case 18: {
            if(enteringState) {
                // Mode 34 opens with entry 2 selected; any other mode opens with entry 0.
                selections[1] = mode == 34? 2: 0;
                if(Resources.channels[0] == 0) {
                    Resources.initChannel(0);
                }

                // codeByte holds the option count used by both loops and by the navigation below.
                codeByte = (byte)optionIds.length;
                saveGraphics();
                setClipRegion(0, 0, 640, 360);
                drawTitleScreen();
                graphics.setColor(0);
                graphics.fillRect(0, 121, 640, 175);
                fonts[2].style = 0;
                drawTextAt(174, 1, 320, 131, 3);
                restoreGraphics();
                exitRequested = false;
                choiceChanged[1] = true;
            }

            drawCachedFrame();

            int option;
            int textId;
            for(option = 0; option < codeByte; ++option) {
                graphics.setColor(2446686);
                graphics.fillRect(0, 146, 640, 125);
                if(isPressedIn(150, 156, 340, 94)) {
                    centerHovered = true;
                }

                if(selections[1] == option) {
                    if(centerHovered) {
                        fonts[1].setPalette(0);
                    } else {
                        fonts[1].setPalette(1);
                    }
                } else if(centerHovered) {
                    fonts[1].setPalette(0);
                } else {
                    fonts[1].setPalette(1);
                }

                sprites[50].drawFrame(graphics, 15, 323, 203, 3);
                drawTextAt(optionIds[selections[1]], 1, 168, 203, 6);
                // The drawn label width plus font metric 3 is stored per option. The second loop
                // uses it as the x offset where the value text starts.
                objectTimers[option] = Sprite.lastTextWidth + fonts[0].metrics[3];
            }

            for(option = 0; option < codeByte; ++option) {
                if(selections[1] == option) {
                    fonts[0].setPalette(1);
                } else {
                    fonts[0].setPalette(0);
                    fonts[0].setPalette(0);
                }

                textId = -1;
                int bonusText = -1;
                int readyText = -1;
                int labelText = -1;
                if(option == 0) {
                    // With the bonus active, the text id is shifted from 17 by bonusLevel.
                    bonusText = hasBonus? 17 + bonusLevel: 17;
                } else if(option == 1) {
                    readyText = gameReady? 21: 22;
                } else if(option == 2) {
                    labelText = StringTable.labelIds[adIndex];
                }

                // The value text is chosen by the current selection. An id of -1 means no value is
                // drawn, as for option 3.
                switch(selections[1]) {
                case 0:
                    textId = bonusText;
                    break;
                case 1:
                    textId = readyText;
                    break;
                case 2:
                    textId = labelText;
                    break;
                case 3:
                    textId = -1;
                    break;
                default:
                    break;
                }

                if(textId != -1) {
                    drawBytesAt(Resources.getTextBytes(textId), 1, 168 + objectTimers[option], 203, 6);
                }
            }

            updateCurrentScreen();
            choiceChanged[1] = handleAction(selections[1]);
            if(isPressedIn(3, 156, 94, 94)) {
                leftPressed = true;
            }

            if(isPressedIn(543, 156, 94, 94)) {
                rightPressed = true;
            }

            if(leftPressed) {
                drawArrowPressed(false, 55, 197, true);
            } else {
                drawArrow(false, 55, 197, true);
            }

            if(rightPressed) {
                drawArrowPressed(true, 585, 197, true);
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
                exitRequested = true;
            }

            String backLabel = Resources.getString(2);
            String noLabel = null;
            String labelCopy = backLabel;
            drawSoftkeys(backLabel, noLabel, 0);
            // Entry 2 loads the background and hint text before scene 10. Entry 3 goes to scene
            // 34, whose message box returns here.
            if(checkNavKeys(1, codeByte, 11, 12, true)) {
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
                // kept in keyIndex.
                if(mode == 22) {
                    selections[activeSlot] = 0;
                } else {
                    selections[activeSlot] = keyIndex;
                }

                byte bank = settings[0];
                // byteTable holds a working copy of the 9 entries of the current bank.
                for(int slot = 0; slot < 9; ++slot) {
                    byteTable[slot] = bankData[bank][slot];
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

            GloftASP4.canvas.drawArrowHints(80, 545, 162);
            if(leftHovered) {
                drawArrowPressed(false, 73, 158, true);
            } else {
                drawArrow(false, 73, 158, true);
            }

            if(rightHovered) {
                drawArrowPressed(true, 546, 158, true);
            } else {
                drawArrow(true, 546, 158, true);
            }

            // The list has one more entry than cacheIntsB. That extra last entry clears keyIndex
            // and takes option 1 instead of remembering the position.
            if(checkNavKeys(activeSlot, cacheIntsB.length + 1, 13, 14, true)) {
                if(selections[activeSlot] != cacheIntsB.length) {
                    keyIndex = selections[activeSlot];
                    selectOption(0);
                } else {
                    keyIndex = 0;
                    selectOption(1);
                }
            }

            // step the selection and refresh the slot it left, skipping slot 1 when it is unavailable
            if(keyState[13] >= 0 && keyState[5] >= 0) {
                if(keyState[14] < 0 || keyState[7] < 0) {
                    slideOffset = 84;
                    if(selections[activeSlot] != cacheIntsB.length) {
                        // Adding 9 - 1 before the modulo keeps the index non-negative: from 0 the
                        // neighbour is 8.
                        neighbour = (selections[activeSlot] + 9 - 1) % 9;
                        // A negative armorTable[bank][5] makes slot 1 unselectable, so the
                        // selection hops over it in the direction of travel.
                        if(armorTable[bank][5] < 0 && selections[activeSlot] == 1) {
                            selections[activeSlot] = (selections[activeSlot] + 1) % 9;
                        }

                        // The new slot and the one it left are both reloaded from bankData, so
                        // their working copies in byteTable start from the stored values.
                        byteTable[selections[activeSlot]] = bankData[bank][selections[activeSlot]];
                        byteTable[neighbour] = bankData[bank][neighbour];
                    }
                }
            } else {
                slideOffset = -84;
                if(selections[activeSlot] != cacheIntsB.length) {
                    neighbour = (selections[activeSlot] + 1) % 9;
                    if(armorTable[bank][5] < 0 && selections[activeSlot] == 1) {
                        selections[activeSlot] = (selections[activeSlot] + 9 - 1) % 9;
                    }

                    byteTable[selections[activeSlot]] = bankData[bank][selections[activeSlot]];
                    byteTable[neighbour] = bankData[bank][neighbour];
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
            String labelCopy = backLabel;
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
                int offset = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 106, 640, 240);
                sprites[33].drawFrame(graphics, 1, 320, 110, 0);
                int spriteId = GameData.entries[selections[activeSlot]][1];
                // Centres the sprite on x 320: a 200-pixel frame starts at 220.
                int spriteX = 320 - (sprites[spriteId].getFrameWidth(0) >> 1);
                sprites[spriteId].setPalette(0);
                // Entries whose achievement value is 0 draw with palette 1 and show the lock text
                // followed by column 3 of the entry.
                if(achievements[selections[activeSlot]] == 0) {
                    sprites[spriteId].setPalette(1);
                }

                // The clip to 339 keeps the picture above the bottom strip.
                setClipRegion(0, 0, 640, 339);
                sprites[spriteId].drawFrame(graphics, 0, spriteX, 282, 0);
                setClipRegion(0, 0, 640, 360);
                drawHud(graphics, Resources.getString(186), 12, -1, 101, Resources.getString(2), null, true, true);
                fonts[1].setPalette(1);
                drawTextAt(GameData.entries[selections[activeSlot]][0], 1, 320, 103, 17);
                fonts[1].setPalette(2);
                if(achievements[selections[activeSlot]] == 0) {
                    String lockText = Resources.getString(274) + GameData.entries[selections[activeSlot]][3];
                    drawStringBlock(wrapTextString(lockText, 1, 640), 1, 320, 50, 3);
                } else {
                    int descriptionId = GameData.entries[selections[activeSlot]][2];
                    drawBytesBlock(wrapTextBytes(Resources.getTextBytes(descriptionId), 1, 640), 1, 320, 50, 3);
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

            GloftASP4.canvas.drawArrowHints(99, 543, 105);
            if(leftHovered) {
                drawArrowPressed(false, 99, 103, true);
            } else {
                drawArrow(false, 99, 103, true);
            }

            if(rightHovered) {
                drawArrowPressed(true, 543, 103, true);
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
            updateStateGroupB();
            break;
        }

    }


    /**
     * Handles screens 19, 20 and 34 to 41 and passes the rest on to updateStateGroupC.
     */
    private static void updateStateGroupB() {
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
        switch(screenId) {
        case 19: {
            if(exitRequested) {
                if(enteringState) {
                    selections[0] = 0;
                    if(Resources.channels[0] == 0) {
                        Resources.initChannel(0);
                    }
                }

                choiceChanged[0] = true;
                exitRequested = false;
                setClipRegion(0, 0, 640, 360);
                branchPending = false;
            }

            if(choiceChanged[0]) {
                saveGraphics();
                setClipRegion(0, 0, 640, 360);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                drawHud(graphics, Resources.getString(175), 29, -1, 0, Resources.getString(2), null, false, false);
                fonts[0].style = 1;
                drawBytesBlock(wrapTextBytes(Resources.getTextBytes(questIds[selections[0]]), 0, 280), 0, 320, 180, 3);
                // The page counter is 1-based: selection 0 of 5 shows "1/5".
                String pageLabel = "" + (selections[0] + 1) + "/" + questIds.length;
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

            GloftASP4.canvas.drawArrowHints(55, 585, 174);
            // The left arrow is hidden on the first page and the right arrow on the last.
            if(selections[0] != 0) {
                if(leftHovered) {
                    drawArrowPressed(false, 55, 174, true);
                } else {
                    drawArrow(false, 55, 174, true);
                }
            }

            if(selections[0] != questIds.length - 1) {
                if(rightHovered) {
                    drawArrowPressed(true, 585, 174, true);
                } else {
                    drawArrow(true, 585, 174, true);
                }
            }

            checkNavKeys(0, questIds.length, 13, 14, false);
            if(keyState[19] < 0) {
                branchPending = true;
                popChoice();
            }

            setClipRegion(570, 296, 70, 64);
            drawHud(graphics, Resources.getString(175), 29, -1, 0, Resources.getString(2), null, false, false);
            break;
        }
        case 20: {
            if(exitRequested) {
                setClipRegion(0, 0, 640, 360);
                graphics.setColor(0);
                fillClipped(0, 0, 640, 360);
                drawHud(graphics, Resources.getString(176), 30, -1, 0, Resources.getString(2), null, false, false);
                exitRequested = false;
                if(enteringState) {
                    saveGraphics();
                    setClipRegion(0, 0, 640, 360);
                    graphics.setColor(0);
                    fillClipped(0, 0, 640, 360);
                    restoreGraphics();
                    levelValue = -1;
                    gemCount = 33;
                    goldCount = 0;
                    playerName = Resources.getString(gemCount);
                    expValue = 0;
                    if(Resources.channels[0] == 0) {
                        Resources.initChannel(0);
                    }

                    // The version is read from the application properties. "0.0.0" is shown when
                    // the property is missing or empty.
                    bannerText = ((MIDlet)GloftASP4.midlet).getAppProperty("MIDlet-Version");
                    if(bannerText == null || bannerText.length() == 0) {
                        bannerText = "0.0.0";
                    }
                }
            }

            // text scrolls upward; a new row of text is drawn each time the scroll crosses a 22-pixel line
            int scroll = (levelValue + 5) % 352;
            // scroll advances 5 per frame and wraps at 352, which is 16 rows of 22, so line stays
            // in 0..15. levelValue starts at -1, so the first scroll is 4.
            int line = scroll / 22;
            if(expValue > 0) {
                saveGraphics();
                if(expValue == 87) {
                    fillClipped(0, scroll, 640, 87);
                    // Pushing goldCount past the string length makes the next crossing fetch the
                    // next string.
                    goldCount = playerName.length() + 1;
                    graphics.setColor(16777215);
                    graphics.fillRect(260, scroll, 120, 40);
                    sprites[51].drawFrame(graphics, 14, 320, scroll + fonts[0].metrics[1], 0);
                    // When the block would run past the bottom at 360, the cut-off part is drawn
                    // again at the top, matching the wrap of the scroll.
                    if(scroll + expValue > 360) {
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
                --expValue;
            } else if(levelValue / 22 != line) {
                // The next string is fetched only after the current one has been laid out across
                // all its rows.
                if(goldCount >= playerName.length()) {
                    ++gemCount;
                    if(gemCount <= 170) {
                        playerName = null;
                        String text = Resources.getString(gemCount);
                        // String 34 gets the application version appended.
                        if(gemCount == 34) {
                            text = text + bannerText;
                        } else if(gemCount == 158) {
                            // Id 158 starts an 87-frame block in which no text rows are drawn. The
                            // graphic is painted only on the frame where the count still equals
                            // 87.
                            expValue = 87;
                        }

                        playerName = text;
                        goldCount = 0;
                    } else if(gemCount > 186) {
                        levelValue = -1;
                        gemCount = 33;
                        goldCount = 0;
                        playerName = Resources.getString(gemCount);
                    }
                }

                saveGraphics();
                int lineY = line * 22;
                fillClipped(0, lineY, 640, 22);
                if(playerName.length() != 0 && gemCount <= 170 && expValue == 0) {
                    int start;
                    // Leading spaces are skipped so a wrapped row does not start blank.
                    for(start = goldCount; start < playerName.length() && playerName.charAt(start) == 32; ++start) {
                    }

                    // goldCount becomes the break index for a 630-pixel row. textStart and textEnd
                    // limit drawing to that slice and are reset to -1 right after, so later text
                    // draws in full.
                    goldCount = findLineBreak(playerName, 0, start, 630);
                    Sprite.textStart = start;
                    Sprite.textEnd = goldCount;
                    fonts[0].setPalette(1);
                    // A string starting with char 165 uses palette 2, and the marker character
                    // itself is skipped on the string's first row.
                    if(playerName.charAt(0) == 165) {
                        fonts[0].setPalette(2);
                        if(Sprite.textStart == 0) {
                            ++Sprite.textStart;
                        }
                    }

                    drawStringAt(playerName, 0, 320, lineY + fonts[0].metrics[1], 17);
                    Sprite.textStart = -1;
                    Sprite.textEnd = -1;
                    // Steps past the break character so the next row starts after it.
                    ++goldCount;
                }

                restoreGraphics();
            }

            levelValue = scroll;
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
                bannerText = null;
                popChoice();
            }
            break;
        }
        case 34:
            // Scene 18 resumes whichever answer is chosen. Only answer 1 resets and saves.
            if(runMessageBox(2)) {
                if(selections[2] == 1) {
                    resetGame();
                    gameReady = adIndex != 0;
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
            drawDetailList();
            break;
        case 38: {
            loaded = true;
            codeByte = 0;

            // mark the entries whose requirement is met and pick one of them at random
            int entry;
            // An entry is eligible only when the requirement in its first stage row, column 2, is
            // at most comboCount2. codeByte ends as the number of eligible entries.
            for(entry = 0; entry < animationCount; ++entry) {
                if(animData[entry][0][2] <= comboCount2) {
                    cacheBytesD[entry] = 1;
                    ++codeByte;
                } else {
                    cacheBytesD[entry] = 0;
                }
            }

            // Picks the n-th eligible entry, counting from 1. With flags 1, 0, 1, 1 and remaining
            // 2, the walk below stops with entry at 3, so selectedItem becomes index 2.
            int remaining = Resources.randomInt(0, codeByte) + 1;
            entry = 0;

            while(remaining > 0) {
                if(cacheBytesD[entry] == 1) {
                    --remaining;
                }

                ++entry;
            }

            // The walk leaves entry one past the slot that matched, hence the minus one.
            selectedItem = (byte)(entry - 1);
            setScene(39);
            break;
        }
        case 39: {
            // After a random pick, the picked entry is used from stage 0. Otherwise entry and
            // stage come from settings[1] and settings[2].
            int entry = loaded? selectedItem: (int)settings[1];
            byte stage = loaded? (byte)0: settings[2];
            if(Resources.channels[0] == 0 || !Resources.isPlaying(0)) {
                Resources.initChannel(0);
                Resources.playSound(7, 0, 1);
            }

            // settings[5] cycles 0, 1, 2, 0.
            settings[5] = (byte)((settings[5] + 1) % 3);
            // In a stage row, column 0 selects the game mode, 5 the stage length, 6 to 8 the item
            // parameters and 9 maxLevel2.
            gameMode = animData[entry][stage][0];
            itemParams[0] = animData[entry][stage][6];
            itemParams[1] = animData[entry][stage][7];
            itemParams[2] = animData[entry][stage][8];
            maxLevel2 = animData[entry][stage][9];
            helpText = Resources.getTextBytes(itemData[gameMode][2]);
            stageLength = animData[entry][stage][5];
            loadHintText();
            drawLoadingScreen();
            frameTimer = 0;
            startScene(13, 40);
            break;
        }
        case 40:
            // fastMode restarts loading: sounds stop, resources are freed and the first phase runs
            // again.
            if(fastMode) {
                inputMode = 0;
                frameTimer = 0;
                Resources.stopSounds();
                releaseAllResources();
                System.gc();
            }

            // Phase 0 draws the loading screen once. Later frames run loadStep and the gauge until
            // loadStep reports completion, then scene 50 starts.
            if(inputMode == 0) {
                if(frameTimer == 0) {
                    drawLoadingScreen();
                    ++inputMode;
                    frameTimer = 0;
                }
            } else {
                // exitRequested restarts the gauge and timer at zero for the first loading-step
                // frame.
                if(exitRequested) {
                    System.gc();
                    frameTimer = 0;
                    gaugeValue = 0;
                    exitRequested = false;
                }

                drawBar(320, 175, gaugeValue, 28);
                if(loadStep()) {
                    setScene(50);
                }
            }
            break;
        case 41:
            drawLoadingScreen();
            // inputMode only reaches 1 after channel 0 has stopped, so the move on waits for that
            // sound. If isRunning is false or loaded is set, the flow goes to scene 16 with slot,
            // round and first counter cleared; otherwise it goes to scene 35.
            if(inputMode == 1) {
                releaseAllResources();
                helpText = null;
                if(!isRunning || loaded) {
                    startScene(12, 16);
                    activeSlot = 0;
                    battleRound = 0;
                    counters[0] = 0;
                } else {
                    startScene(12, 35);
                }
            } else if(!Resources.isPlaying(0)) {
                ++inputMode;
            }
            break;
        default:
            updateStateGroupC();
            break;
        }

    }
}
