import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] itemIds = new int[]{172, 173, 174, 192, 175, 176, 177};
    private static int[] petIds;
    private static int[][] charData;
    private static int animationCount;

    static final int[][] armorTable;

    private static int[] skillSlots;
    private static boolean confirmPending;
    private static int confirmMode;

    static Graphics graphics;

    static byte[] keyState;

    private static boolean hidden;
    private static int frameCounter;
    private static int mode;
    private static byte inputMode;
    static boolean exitRequested;

    private static boolean enteringState;
    private static Sprite[] bannerSprites;

    private static boolean initialized;
    private static int[] selections;
    private static boolean[] choiceChanged;

    private static int activeSlot;

    static byte[] settings;

    static boolean isRunning;

    private static boolean loaded;
    private static byte[][] bankData;
    private static int[][] itemColors;

    private static short[][] baseStats;
    private static int codeIndex;
    private static int codeCount;
    private static int tileCount;

    private static boolean gameReady;
    private static int bestScore;

    private static int bestTime;
    private static int comboCount2;

    static int bonus2;
    static int cameraY;
    static boolean isPaused;
    static Sprite[] sprites;
    private static Sprite[] fonts;

    static int cameraX;
    static int fadeLevel;
    static int baseCenterX;
    static int baseCenterY;
    static int anchorX;
    static int anchorY;
    static int activeBitCount;
    static int damageDone;
    static int bulletCount;
    static int[] bonusTable;

    private static int messageTimer2;
    private static boolean inputEnabled;
    static int animFrame;

    private static boolean debugMode;

    private static Image iconImage;
    private static int backgroundFrame;
    private static int fireKeyCode;

    private static int[][] cardSlots;

    private static int[] bonusTable2;
    private static byte[][] unlockFlags;
    private static byte[] bonusClaimed;

    private static byte[] achievements;

    private static byte[][] dialogBytes;


    private static boolean leftHovered;
    private static boolean rightHovered;
    private static boolean leftPressed;

    private static boolean rightPressed;
    private static boolean centerHovered;

    /**
     * Draws the armor upgrade screen once per frame. The static layer goes into the cached frame
     * only on entry, on an armor change, or when debugMode is set after a purchase. Arrows,
     * preview, price and input are then drawn on top every frame.
     */
    private static void drawUpgradeScreen() {
        int armorCount = armorTable.length;
        int sel = selections[activeSlot];
        int j2 = 0;
        if (enteringState || choiceChanged[activeSlot] || debugMode) {
            // debugMode is a one-shot request, set after a purchase, to rebuild the static layer
            // on the next frame.
            if (debugMode) {
                debugMode = false;
            }
            if (enteringState) {
                // On entry, the cursor starts on the equipped armor and that armor's stored color.
                selections[activeSlot] = settings[0];
                selections[activeSlot + 1] = bankData[selections[activeSlot]][0];
                fireKeyCode = 0;
                sel = selections[activeSlot];
            }
            // Unclaimed armor passes the full color count. Otherwise the stored color index is
            // passed in its place.
            int itemCount = itemColors[sel].length;
            if (bonusClaimed[selections[activeSlot]] != 0) {
                itemCount = selections[activeSlot + 1];
            }
            isItemReady(sel, itemCount);
            saveGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 110, 640, 232);
            sprites[33].paint(graphics, 1, 320, 112, 0);
            graphics.setColor(7893088);
            drawHud(graphics, Resources.getString(183), 6, -1, 110, Resources.getString(2), null, true, true);
            short[] stats = baseStats[selections[activeSlot]];
            fonts[0].setFrame(1);
            // bonusClaimed per armor: 0 is locked and shows a hint, 1 can be bought and shows its
            // price, 2 is owned and shows its color swatches and can be equipped.
            if (bonusClaimed[sel] == 0) {
                drawTextAt(Resources.getName(7), 0, 320, 35, 17);
                drawTextAt(wrapTextString(Resources.getName(8), 0, 220), 0, 320, 65, 17);
                // The text id comes from charData[k][1] for the first k where bonusTable2[k] + 1
                // equals sel. If none matches, row 0 is used.
                int priceY = charData[0][1];
                for (int k = 0; k < bonusTable2.length; k++) {
                    if (bonusTable2[k] + 1 == sel) {
                        priceY = charData[k][1];
                        break;
                    }
                }
                fonts[0].setFrame(1);
                drawTextAt(priceY, 0, 320, 50, 17);
            } else {
                int statY = 35;
                for (int k = 0; k < 4; k++) {
                    drawStringDefault(new StringBuffer().append(Resources.getString(StatLabels.textIds[k])).append(":").toString(), 0, 320, statY, 24, false);
                    short statValue = stats[k];
                    if (k == 0) {
                        int unusedZero = 0;
                        int unitId = gameReady ? 21 : 22;
                        int shown;
                        if (!gameReady) {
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
            sprites[51].paint(graphics, armorTable[selections[activeSlot]][4], 180, 50, 0);
            // Each box is 7 px wide on a 10 px pitch, so the row is count * 10 - 3 wide. With 7
            // entries it is 67 px wide and starts at x = 286.
            int startX = (640 - (armorCount * 10 - 3)) >> 1;
            for (int k = 0; k < armorCount; k++) {
                int color = 5211028;
                int boxX = startX;
                int boxY = 121;
                int boxSize = 7;
                // The equipped armor's yellow box takes precedence over the cursor color. Both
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
                } else if (bonusClaimed[k] == 0) {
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
        GloftASP4.canvas.setArrowPositions(99, 536, 114);
        if (leftHovered) {
            drawSideArrow(false, 99, 112, !confirmPending);
        } else {
            drawArrow(false, 99, 112, !confirmPending);
        }
        if (rightHovered) {
            drawSideArrow(true, 543, 112, !confirmPending);
        } else {
            drawArrow(true, 543, 112, !confirmPending);
        }
        // fireKeyCode is not a key code here. It is the preview's horizontal slide offset. It is
        // set to 116 when the armor changes and reaches 0 after six frames: 116, 96, 76, 56, 36,
        // 16, then 0.
        int textX = 320 + fireKeyCode;
        int curSel = selections[activeSlot];
        int spriteIdx = armorTable[curSel][2];
        int statusCount = itemColors[curSel].length;
        if (bonusClaimed[curSel] != 0) {
            statusCount = selections[activeSlot + 1];
        }
        sprites[spriteIdx].setFrame(statusCount);
        sprites[spriteIdx].paint(graphics, 0, textX, 267, 0);
        fonts[1].setFrame(1);
        drawTextAt(wrapTextString(Resources.getName(armorTable[selections[activeSlot]][3]), 1, 640), 1, 320, 136, 17);
        // Slide the preview back toward its resting offset of 0 by 20 pixels per frame
        if (fireKeyCode < 0) {
            if ((fireKeyCode += 20) > 0) {
                fireKeyCode = 0;
            }
        } else if (fireKeyCode > 0) {
            if ((fireKeyCode -= 20) < 0) {
                fireKeyCode = 0;
            }
        }
        // The status line is drawn only once the slide has settled.
        if (fireKeyCode == 0) {
            if (bonusClaimed[selections[activeSlot]] == 0) {
                fonts[1].setFrame(1);
                drawStringAt(Resources.getString(243), 1, 320, 172, 17);
            } else if (bonusClaimed[selections[activeSlot]] == 1) {
                // The blinking label is visible 10 of every 15 frames.
                if (frameCounter % 15 < 10) {
                    fonts[0].setFrame(1);
                    drawTextAt(317, 0, 320, 156, 17);
                }
                fonts[1].setFrame(2);
                drawStringAt(new StringBuffer().append(armorTable[selections[activeSlot]][7]).append(" $").toString(), 1, 320, 172, 17);
            } else {
                int swatchX = 28;
                for (int k = 0; k < itemColors[selections[activeSlot]].length; k++) {
                    if (k == selections[activeSlot + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(swatchX - 2, 210, 66, 66);
                    }
                    graphics.setColor(itemColors[selections[activeSlot]][k]);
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
            int price = armorTable[slotSel][7];
            String prompt = Resources.getString(6);
            int promptMode = 0;
            if (bestScore < price) {
                prompt = wrapTextString(Resources.getString(11), 0, 150);
                promptMode = 1;
            }
            int choice;
            // Changes are applied only when the dialog returns 1. A shortfall of funds only
            // switches the prompt to string 11 in mode 1.
            if ((choice = showChoiceDialog(prompt, promptMode, 30, 250, 285)) == 1) {
                try {
                    // Marks the armor owned, moves the price from bestScore to bestTime, then
                    // persists. Exceptions are swallowed, so the in-memory change stands even if
                    // saving throws.
                    bonusClaimed[slotSel] = 2;
                    bestScore -= price;
                    bestTime += price;
                    saveGame();
                    debugMode = true;
                } catch (Exception ignored) {}
            }
            if (bestScore >= price) {
                fonts[0].setFrame(2);
                drawStringDefault(formatNumber(price), 0, 320, 143, 17, false);
                return;
            }
        } else {
            if (checkNavKeys(activeSlot, armorTable.length, 13, 14, true)) {
                if (bonusClaimed[selections[activeSlot]] != 0) {
                    if (bonusClaimed[selections[activeSlot]] == 1) {
                        confirmPending = true;
                        confirmMode = 1;
                    } else {
                        // Equips the armor with its current color, persists, and returns to option
                        // 0.
                        settings[0] = (byte) selections[activeSlot];
                        bankData[selections[activeSlot]][0] = (byte) selections[activeSlot + 1];
                        saveGame();
                        selectOption(0);
                    }
                }
            } else if (fireKeyCode == 0) {
                // Colors can only be cycled on owned armor, and only once the slide has finished.
                if (bonusClaimed[selections[activeSlot]] == 2) {
                    if (checkNavKeys(activeSlot + 1, itemColors[selections[activeSlot]].length, 11, 12, true)) {
                        bankData[selections[activeSlot]][0] = (byte) selections[activeSlot + 1];
                        saveGame();
                    }
                }
            }
            if (choiceChanged[activeSlot]) {
                fireKeyCode = 116;
                selections[activeSlot + 1] = bankData[selections[activeSlot]][0];
            }
            if (choiceChanged[activeSlot] || choiceChanged[activeSlot + 1]) {
                // sel was read at the top of the frame, before this frame's navigation, so this
                // frees the cache entry of the armor shown before the change.
                clearItemCache(sel);
                if (choiceChanged[activeSlot + 1]) {
                    isItemReady(sel, selections[activeSlot + 1]);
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
     * Selects an entry of charData. Confirming stores it in settings[1] only when its first unlock
     * flag is set.
     */
    private static void drawCharacterScreen() {
        if (enteringState || choiceChanged[activeSlot + 1]) {
            if (enteringState) {
                // Forces tileCount back to 0 below, so the intro animation restarts on entry.
                choiceChanged[activeSlot] = true;
                // Mode 26 opens on the stored choice, and every other mode opens on entry 0.
                if (mode == 26) {
                    selections[activeSlot] = settings[1];
                } else {
                    selections[activeSlot] = 0;
                }
            }
            saveGraphics();
            drawHud(graphics, Resources.getString(182), 5, 11, 110, Resources.getString(2), null, true, true);
            sprites[34].paint(graphics, 7, 320, 35, 0);
            fonts[1].setFrame(1);
            drawTextAt(charData[selections[activeSlot]][1], 1, 320, 111, 17);
            sprites[35].paint(graphics, charData[selections[activeSlot]][4], 35, 203, 0);
            fonts[1].setFrame(2);
            drawStringAt(Resources.getString(214), 1, 140, 203, 17);
            fonts[1].setFrame(0);
            drawTextAt(charData[selections[activeSlot]][3], 1, 140, 222, 17);
            bannerSprites[selections[activeSlot]].paintAt(graphics, 0, 291, 203, 0);
            // Locked entries get a black backing box, a lock icon, and a line with the rank index
            // from cardSlots.
            if (unlockFlags[selections[activeSlot]][0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(245, 248, sprites[34].frameWidth(20) + 6, sprites[34].frameHeight(20) + 2);
                sprites[34].paint(graphics, 20, 248, 249, 0);
                fonts[0].setFrame(0);
                fonts[0].setFrame(0);
                drawStringDefault(new StringBuffer().append(Resources.getString(274)).append(findRankIndex(cardSlots[selections[activeSlot]][0])).toString(), 0, 305, 179, 17, false);
            }
            restoreGraphics();
            choiceChanged[activeSlot + 1] = false;
        }
        if (choiceChanged[activeSlot]) {
            tileCount = 0;
        }
        choiceChanged[activeSlot] = false;
        drawCachedFrame();
        if (isPressedIn(49, 67, 94, 105)) {
            leftHovered = true;
        } else if (isPressedIn(490, 67, 94, 105)) {
            rightHovered = true;
        }
        GloftASP4.canvas.setArrowPositions(99, 540, 117);
        if (leftHovered) {
            drawSideArrow(false, 99, 112, true);
        } else {
            drawArrow(false, 99, 112, true);
        }
        if (rightHovered) {
            drawSideArrow(true, 543, 112, true);
        } else {
            drawArrow(true, 543, 112, true);
        }
        for (int i = 0; i < animationCount; i++) {
            if (i != selections[activeSlot]) {
                int px = 320 + sprites[34].frameOffsetX(7, i);
                int py = 35 + sprites[34].frameOffsetY(7, i);
                int anyOwned = 0;
                // Only a flag of exactly 1 counts as owned for the animated icon. The value 2,
                // written by the shop on purchase, does not.
                for (int k = 0; k < unlockFlags[i].length; k++) {
                    if (unlockFlags[i][k] == 1) {
                        anyOwned = 1;
                        break;
                    }
                }
                if (anyOwned != 0) {
                    int frames = sprites[34].frameCount(1);
                    sprites[34].paintFrame(graphics, 1, animFrame % frames, px, py, 0);
                } else if (unlockFlags[i][0] != 0) {
                    sprites[34].paint(graphics, 34, px, py, 0);
                }
            }
        }
        int cur = 0 + selections[activeSlot];
        int curFrames = sprites[48].frameCount(cur);
        // Frame 1 of sprites[48] is used for locked entries.
        int hideFlag = (unlockFlags[selections[activeSlot]][0] == 0) ? 1 : 0;
        sprites[48].setFrame(hideFlag);
        sprites[48].paintFrame(graphics, cur, tileCount, 320, 35, 0);
        if (tileCount < curFrames - 1) {
            tileCount++;
        }
        // Input is ignored until the intro animation has reached frame 2. If sprites[48] has fewer
        // than three frames for this entry, tileCount stops below 2 and navigation stays blocked.
        if (tileCount >= 2) {
            if (checkNavKeys(activeSlot, charData.length, 13, 14, true)) {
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
            fonts[1].setFrame(0);
            drawStringAt(Resources.getString(337), 1, 320, 305, 17);
        }
        setClipRegion(570, 296, 70, 64);
        drawHud(graphics, Resources.getString(182), 5, 11, 110, Resources.getString(2), null, true, true);
        if (keyState[19] < 0) {
            popChoice();
        }
    }

    private static void drawPetScreen() {
        // Entering the key sequence in skillSlots toggles cheat mode
        if (keyState[skillSlots[messageTimer2]] < 0) {
            messageTimer2++;
        } else if (hasReleasedKey()) {
            messageTimer2 = 0;
        }
        if (messageTimer2 == skillSlots.length) {
            messageTimer2 = 0;
            inputEnabled = !inputEnabled;
        }
        // Index 0 of bonusClaimed and column 0 of dialogBytes are left as they are. Armor only
        // becomes purchasable (1), not owned (2).
        if (inputEnabled && keyState[4] < 0) {
            bestScore = 99999999;
            comboCount2 = findThresholdIndex(99999999);
            exitRequested = true;
            for (int i = 1; i < bonusClaimed.length; i++) {
                if (bonusClaimed[i] == 0) {
                    bonusClaimed[i] = 1;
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
            for (int i = 0; i < dialogBytes.length; i++) {
                for (int k = 1; k < dialogBytes[i].length; k++) {
                    if (dialogBytes[i][k] == 0) {
                        dialogBytes[i][k] = 1;
                    }
                }
            }
        }
        int[] petList;
        if (BackgroundRenderer.isEnabled()) {
            petList = petIds;
        } else {
            petList = itemIds;
        }
        if (enteringState || hidden) {
            hidden = false;
            loaded = false;
            codeIndex = 0;
            // The window shows one entry at a time, or none for an empty list. codeIndex is its
            // first index.
            if (petList.length > 1) {
                codeCount = 1;

            } else {
                codeCount = petList.length;
            }
            if (BackgroundRenderer.isEnabled()) {
                beginChoices(24);
            } else {
                beginChoices(0);

            }
            inputMode = 0;
            saveGraphics();
            setClipRegion(0, 0, 640, 360);
            drawTitleScreen();
            restoreGraphics();
            fonts[1].setFrame(1);
            for (int s = codeIndex; s < codeIndex + codeCount; s++) {
                // Rows are 64 px apart starting at y = 247.
                int py = 247 + ((s - codeIndex) << 6);
                if (petList[s] != 178 && petList[s] != 179) {
                    fonts[1].paletteIndex = 1;
                } else {
                    fonts[1].paletteIndex = 0;
                }
                if (s == selections[0]) {
                    sprites[34].frameWidth(0);
                    int unusedIdx = 0;
                }
                drawTextAligned(petList[s], 1, 320, py, 3, false);
            }
        }
        setClipRegion(0, 0, 640, 360);
        drawCachedFrame();
        for (int s = codeIndex; s < codeIndex + codeCount; s++) {
            int py = 247 + ((s - codeIndex) << 6);
            fonts[1].setFrame(1);
            if (petList[s] == 178 || petList[s] == 179) {
                fonts[1].paletteIndex = 0;
            }
            if (isPressedIn(150, 200, 340, 94)) {
                centerHovered = true;
            }
            if (s == selections[0]) {
                if (petList[s] == 178) {
                    if (centerHovered) {
                        fonts[1].paletteIndex = 0;
                    } else {
                        fonts[1].paletteIndex = 2;
                    }
                } else if (centerHovered) {
                    fonts[1].paletteIndex = 0;
                } else {
                    fonts[1].paletteIndex = 1;
                }
            }
            sprites[50].paint(graphics, backgroundFrame, 320, py, 3);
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
                    if (codeIndex <= foundIdx && iconImage != null) {
                        graphics.drawImage(iconImage, 302, 279, 0);
                    }
                }
            }
        }
        drawProgress();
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
            drawSideArrow(false, 55, 241, true);
        } else {
            drawArrow(false, 55, 241, true);
        }
        if (rightPressed) {
            drawSideArrow(true, 585, 241, true);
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
        // wrapping to the last entry shows the final window: with 7 entries and codeCount 1,
        // codeIndex becomes 6.
        if (keyState[11] >= 0 && keyState[3] >= 0) {
            if (keyState[12] < 0 || keyState[9] < 0) {
                if (selections[0] >= codeIndex + codeCount) {
                    if (codeIndex + codeCount < petList.length) {
                        codeIndex++;
                    }
                }
                if (selections[0] == 0) {
                    codeIndex = 0;
                }
            }
        } else {
            if (selections[0] < codeIndex) {
                if (codeIndex > 0) {
                    codeIndex--;
                }
            }
            if (selections[0] == petList.length - 1) {
                codeIndex = petList.length - codeCount;
            }
        }
        if (inputEnabled) {
            fonts[1].setFrame(0);
            drawStringAt("CHEAT MODE", 1, 160, 10, 18);
        }
    }

    /**
     * Lets the player pick one of PriceTable.amounts. Amounts above bestScore are greyed.
     */
    private static void drawShopScreen() {
        // card row (settings[1]) and column (settings[2]) marked in unlockFlags on purchase
        byte cardRow = settings[1];
        byte cardCol = settings[2];
        if (enteringState) {
            if (enteringState) {
                selections[activeSlot] = 0;
            }
            drawCards(cardCol);
            sprites[34].paint(graphics, 3, 320, 50, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 640, 22);
            graphics.fillRect(0, 50, 640, 80);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 50, 0, 130, 640, 130);
            sprites[34].paint(graphics, 3, 320, 130, 0);
            sprites[34].paint(graphics, 22, 320, 60, 0);
            int cardX = 174;
            // Icons sit 43 px apart from x = 174, and the cursor at 666 uses the same spacing.
            for (int k = 0; k < PriceTable.amounts.length; k++) {
                if (bestScore < PriceTable.amounts[k]) {
                    sprites[49].setFrame(1);
                } else {
                    sprites[49].setFrame(0);
                }
                sprites[49].paint(graphics, k, cardX, 83, 0);
                cardX += 43;
            }
            sprites[34].paint(graphics, 0, 320, 127, 0);
            restoreGraphics();
            choiceChanged[activeSlot] = false;
        }

        drawCachedFrame();
        fonts[0].setFrame(1);

        fonts[0].setFrame(1);
        drawStringAt(formatNumber(PriceTable.amounts[selections[activeSlot]]), 0, 320, 132, 17);
        sprites[34].paint(graphics, 23, 43 * selections[activeSlot] + 174, 60, 0);
        if (isPressedIn(49, 82, 94, 105)) {
            leftHovered = true;
        } else if (isPressedIn(493, 82, 94, 105)) {
            rightHovered = true;
        }
        GloftASP4.canvas.setArrowPositions(99, 543, 132);
        if (leftHovered) {
            drawSideArrow(false, 99, 132, true);
        } else {
            drawArrow(false, 99, 132, true);
        }
        if (rightHovered) {
            drawSideArrow(true, 543, 132, true);
        } else {
            drawArrow(true, 543, 132, true);
        }
        String leftText = Resources.getString(2);
        String rightText = null;
        String unused = leftText;
        drawSoftkeys(leftText, rightText, 0);
        if (checkNavKeys(0, PriceTable.amounts.length, 13, 14, true)) {
            // Stores the chosen amount's index. The card moves from 1 to 2 only if it is currently
            // 1.
            settings[3] = (byte) selections[activeSlot];
            bestScore = bestScore;
            if (unlockFlags[cardRow][cardCol] == 1) {
                unlockFlags[cardRow][cardCol] = 2;
            }
            selectOption(0);
        }
        // Step to the previous or next affordable amount, wrapping around
        if (keyState[13] < 0 || keyState[5] < 0) {
            // The search runs only while bestScore is strictly above the current amount, so with
            // exactly enough for the current amount the selection cannot move. The loop stops on
            // returning to the current index, so the selection stays put when nothing else is
            // affordable.
            if (bestScore > PriceTable.amounts[selections[activeSlot]]) {
                for (int k = (selections[activeSlot] + PriceTable.amounts.length - 1) % PriceTable.amounts.length;
                     k != selections[activeSlot];
                     k = (k + PriceTable.amounts.length - 1) % PriceTable.amounts.length) {
                    if (bestScore >= PriceTable.amounts[k]) {
                        selections[activeSlot] = k;
                        choiceChanged[activeSlot] = true;
                        break;
                    }
                }
            }
        } else if (keyState[14] < 0 || keyState[7] < 0) {
            if (bestScore > PriceTable.amounts[selections[activeSlot]]) {
                for (int k = (selections[activeSlot] + 1) % PriceTable.amounts.length;
                     k != selections[activeSlot];
                     k = (k + 1) % PriceTable.amounts.length) {
                    if (bestScore >= PriceTable.amounts[k]) {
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

}
