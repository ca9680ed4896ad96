import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static boolean actionPending;
    static Graphics cg;
    private static int scr;
    static boolean ex;
    private static int[] stt;
    private static boolean[] chg;
    private static int idx;
    static boolean active;
    private static int[][] endingChoices;
    private static int[][][] sceneIcons;
    private static int enemyCount;
    private static boolean bossActive;
    private static boolean canContinue;
    static short[][] sht;
    static int[] counters;
    static int[] timers;
    static int[] offsets;
    static int[] values;
    private static int[][] lapMarkers;
    private static String[][] buttonLabels;
    private static int selectedRow;
    private static int selectedColumn;
    private static int[] levelXp;
    private static byte[][] sceneFlags;
    private static byte[] endingTypes;
    private static byte[] chv;
    private static int[][] slotQueues;
    private static int progress;
    private static int dialogDelay;
    private static int barWidth;
    private static int heldKey;
    private static int mouse_x;
    private static int mouse_y;
    private static int mx;
    private static int my;
    private static boolean bottomLeftHeld;
    private static boolean bottomRightHeld;
    private static boolean menuBlink;
    private static boolean leftHeld;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int eff_pointer;
    private static int grayleft;
    private static int graydark;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean leftHovered;
    private static boolean rightHovered;
    private static boolean skipNextRelease;
    private static boolean centerHovered;
    private static boolean upperHovered;
    private static boolean stt2;
    private static boolean backActive;
    private static boolean autoSave;
    private static boolean autoLoad;
    private static int listTop;

    private static final int PROGRESS_STEP = 4;
    private static final int SCREEN_WIDTH = 640;
    private static final int SCREEN_HEIGHT = 360;
    private static final int ENEMY_GROUP_COUNT = 5;
    private static final int RANDOM_PARAM_RANGE = 2048;
    private static final int REWARD_MAX = 50;
    private static final int SELECT_BOX_WIDTH = 310;
    private static final int SELECT_BOX_HEIGHT = 64;
    private static final int TUTORIAL_SELECTION_SLOT = 1;
    private static final int SAVE_SLOT_SELECTION_SLOT = 2;
    private static final int SAVE_SLOT_COUNT = 2;
    private static final int CHAPTER_STEP_COUNT = 4;
    private static final int CHAPTER_STEP_HEIGHT = 70;
    private static final int CHAPTER_STEP_Y = 30;

    /**
     * Fills the progress bar 4 pixels per call toward the pixel position of progress within the
     * current segment. seg is capped at 29, so enemyCount must be at least 1 and levelXp needs 30
     * or more entries. Equal adjacent entries make the integer division throw ArithmeticException.
     */
    private static boolean advanceSegment() {
        int seg = (enemyCount < 30 ? enemyCount : 29);
        // Target width in pixels. With levelXp[seg - 1] = 100, levelXp[seg] = 200 and progress =
        // 150, this is 640 * 50 / 100 = 320.
        int min = 640 * (progress - levelXp[seg - 1]) / (levelXp[seg] - levelXp[seg - 1]);
        // Converts the bar width back to XP within the segment, truncated. Width 4 over a span of
        // 100 gives 4 * 100 / 640 = 0.
        dialogDelay = (barWidth += PROGRESS_STEP) * (levelXp[seg] - levelXp[seg - 1]) / 640;
        if (barWidth >= 640 && enemyCount < 30) {
            enemyCount++;
            bossActive = true;
            // At the 30th segment the bar stays full instead of restarting at 0.
            if (enemyCount < 30) {
                barWidth = 0;
            }
            canContinue = true;
        }
        // Once the bar reaches the target, it is clamped and dialogDelay gets the exact XP, so no
        // rounding is left over.
        if (barWidth >= min) {
            barWidth = min;
            dialogDelay = progress - levelXp[seg - 1];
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
    private static void addToSlot(int group, int value) {
        // Storage is created on first use: 5 groups of 10 entries each, all set to -1. group must
        // be 0 to 4.
        if (slotQueues == null) {
            slotQueues = new int[5][];
        }
        if (slotQueues[group] == null) {
            slotQueues[group] = new int[10];
            for (int i = 0; i < slotQueues[group].length; i++) {
                slotQueues[group][i] = -1;
            }
        }
        // When all 10 entries are in use, the value is dropped with no signal. A stored -1 would
        // look like an empty entry.
        for (int i = 0; i < slotQueues[group].length; i++) {
            if (slotQueues[group][i] == -1) {
                slotQueues[group][i] = value;
                return;
            }
        }
    }

    private static void initRandomParams() {
        // lapMarkers needs at least 5 rows with 2 entries each.
        for (int i = 0; i < ENEMY_GROUP_COUNT; i++) {
            lapMarkers[i][0] = Resources.random(0, RANDOM_PARAM_RANGE);
            lapMarkers[i][1] = Resources.random(0, REWARD_MAX);
        }
    }


    /**
     * mouse_x/mouse_y hold the press position for isPressedIn. lastTouchX/lastTouchY keep it after
     * release for the pointer effect drawn on screen 47.
     */
    public final void pointerPressed(int x, int y) {
        mouse_x = x;
        mouse_y = y;
        lastTouchX = x;
        lastTouchY = y;
        leftPressed = true;
        rightPressed = false;
        BackgroundRenderer.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        autoLoad = false;


        // On screens 12 and 40 the release is ignored. The press position stays set and the held
        // key is not released.
        if (scr == 12 || scr == 40) {
            return;
        }
        // -1 lies outside every hit box, since all boxes start at 0 or more, so press tests stop
        // matching.
        mouse_x = -1;
        mouse_y = -1;
        mx = x;
        my = y;
        keyReleased(heldKey);
        // -256 marks that no key is held.
        heldKey = -256;
        leftPressed = false;
        rightPressed = true;
        centerHovered = false;
        upperHovered = false;
        stt2 = false;
        backActive = false;
        autoSave = false;
        bottomLeftHeld = false;
        bottomRightHeld = false;
        menuBlink = false;
        leftHeld = false;
        leftHovered = false;
        rightHovered = false;
        BackgroundRenderer.onPointerReleased(x, y);
    }

    /**
     * Updates the press position so press hit tests follow the finger.
     */
    public final void pointerDragged(int x, int y) {
        mouse_x = x;
        mouse_y = y;
        lastTouchX = x;
        lastTouchY = y;
        BackgroundRenderer.onPointerDragged(x, y);
        leftHovered = false;
        rightHovered = false;
        autoSave = false;
    }

    private void handleSwipe(int x1, int x2, int y) {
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
        mouse_x = -1;
        mouse_y = -1;
        mx = -1;
        my = -1;
    }

    /**
     * Edges are inclusive, so a box covers w + 1 by h + 1 pixels. (0, 0, 64, 74) matches x = 64.
     */
    private static boolean isPressedIn(int x, int y, int w, int h) {
        return x <= mouse_x && mouse_x <= x + w && y <= mouse_y && mouse_y <= y + h;
    }

    private static boolean isReleasedIn(int x, int y, int w, int h) {
        return x <= mx && mx <= x + w && y <= my && my <= y + h;
    }

    /**
     * Turns pointer positions into key events for the current screen. The pointer is cleared at
     * the end, so each press, drag or release is seen by only one call.
     */
    private void updateScreen() {
        final GameScreen game = this;
        // The bottom-right corner acts as a soft key on most screens. It is skipped while the
        // pointer is in the bottom-left strip at (0, 345).
        if (!(scr == 50 || scr == 47 || scr == 14 || scr == 16 || scr == 17) && !isPressedIn(0, 345, 55, 15) && !isReleasedIn(0, 345, 55, 15)) {
            if (isReleasedIn(561, 296, 79, 64)) {
                game.keyPressed(5242880);
                game.keyReleased(5242880);
                autoSave = false;
            }
        }
        switch (scr) {
            case 14:
                // A press only highlights a row. A release on either row selects it and confirms
                // it with key 5.
                if (isPressedIn(165, 148, 310, SELECT_BOX_HEIGHT)) {
                    autoLoad = true;
                    stt[0] = 0;
                }
                if (isPressedIn(165, 232, 310, SELECT_BOX_HEIGHT)) {
                    autoLoad = true;
                    stt[0] = 1;

                }
                if (isReleasedIn(165, 148, 310, SELECT_BOX_HEIGHT)) {
                    stt[0] = 0;
                    keyPressed(5);
                    keyReleased(5);
                }
                if (isReleasedIn(165, 232, 310, SELECT_BOX_HEIGHT)) {
                    stt[0] = 1;
                    keyPressed(5);
                    keyReleased(5);
                }
                chg[0] = true;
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
                    stt[TUTORIAL_SELECTION_SLOT] = 0;
                } else if (isPressedIn(165, 262, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    stt[TUTORIAL_SELECTION_SLOT] = 1;
                }
                chg[TUTORIAL_SELECTION_SLOT] = true;
                if (isReleasedIn(165, 183, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT) || isReleasedIn(165, 262, SELECT_BOX_WIDTH, SELECT_BOX_HEIGHT)) {
                    keyPressed(5);
                    keyReleased(5);

                }
                chg[TUTORIAL_SELECTION_SLOT] = true;


                break;

            case 21:
            {
                // Buttons sit on a 74-pixel pitch and are 64 wide, centred, with rows starting at
                // y = 50. With 5 columns, rowWidth is 360 and startX = 140 + 360 - 64 = 436, the x
                // of the rightmost button.
                int rows = buttonLabels.length;
                int cols = buttonLabels[0].length;
                int rowWidth = cols * 74 - 10;
                int startX;
                int x = startX = (SCREEN_WIDTH - rowWidth >> 1) + rowWidth - 64;
                int y = 50;
                int w = 64;
                for (int row = 0; row < rows; row++) {
                    // 右端の列から左へ走査
                    for (int col = cols - 1; col >= 0; col--) {
                        if (buttonLabels[row][col] != null) {
                            if (row == rows) {
                                x += 128;
                                w -= 128;
                            }
                            if (isPressedIn(x, y, w, 64)) {
                                selectedRow = row;
                                selectedColumn = col;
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
                    if (sceneFlags[stt[idx]][0] != 0) {
                        keyPressed(5308416);
                        keyReleased(5308416);
                        clearPointer();
                    }
                }
                break;
            case 26:
            {
                int i;
                for (i = 0; i < sceneIcons[0].length; i++) {
                    // Icon boxes are 66 apart starting at x = 159. Icon 2 starts at 291.
                    if (isPressedIn(155 + (i * 66) + 4, 33, 66, 66)) {
                        stt[idx] = i;
                        chg[idx] = true;
                        break;
                    }
                    // A release anywhere in the centre panel confirms on the first pass of the
                    // loop.
                    if (isReleasedIn(155 + (i * 66) + 4, 33, 66, 66) || isReleasedIn(155, 100, 320, 220)) {
                        keyPressed(5);
                        keyReleased(5);
                        chg[idx] = true;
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
                if (endingTypes[stt[idx]] != 0 && endingTypes[stt[idx]] != 1) {
                    for (int i = 0; i < endingChoices[stt[idx]].length; i++) {
                        if (isPressedIn(itemX, 212, 62, 62)) {
                            stt[idx + 1] = i;
                            chg[idx + 1] = true;
                        }
                        // A release confirms only on the icon that is already selected.
                        if (isReleasedIn(itemX, 212, 62, 62) && stt[idx + 1] == i) {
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
                    stt2 = false;
                    clearPointer();
                }
                break;
            case 30:
                if (!actionPending) {
                    for (int i = 0; i < CHAPTER_STEP_COUNT; i++) {
                        // Steps are 70 apart. Step i's box starts at y = 33 + 70 * i.
                        if (isPressedIn(175, CHAPTER_STEP_Y + (i * CHAPTER_STEP_HEIGHT) + 3, 250, 69)) {
                            stt[idx] = i;
                            chg[idx] = true;
                            break;
                        }
                    }

                    if (skipNextRelease) {
                        skipNextRelease = false;
                    } else if (isReleasedIn(175, CHAPTER_STEP_Y + (CHAPTER_STEP_HEIGHT * stt[idx]) + 3, 250, 69)) {
                        keyPressed(5);
                        keyReleased(5);
                        clearPointer();
                    }

                }
                break;

            case 31:
                if (isReleasedIn(155, 100, 320, 220)) {
                    if (chv[stt[idx]] != 0) {
                        keyPressed(5308416);
                        keyReleased(5308416);
                        clearPointer();
                    }
                }
                break;
            case 33:
            {
                for (int i = 0; i < Inventory.items.length; i++) {
                    // Item i is centred at x = 174 + 43 * i. Item 0 spans 150 to 198.
                    if (isPressedIn(174 + i * 43 - 24, 59, 48, 74)) {
                        stt[idx] = i;
                        chg[idx] = true;
                        break;
                    }
                    if (isReleasedIn(174 + i * 43 - 24, 59, 48, 74)) {
                        keyPressed(5);
                        keyReleased(5);
                        stt[idx] = i;
                        chg[idx] = true;
                        break;
                    }
                }
            }
            break;
            case 34:
            {
                int i;
                int baseY = 205;
                for (i = 0; i < SAVE_SLOT_COUNT; i++) {
                    // Slot boxes start at y = 173 and 257. The choice is written to both selection
                    // slots 1 and 2.
                    if (isPressedIn(165, baseY + (i * 84) - 32, 310, 64)) {
                        stt[SAVE_SLOT_SELECTION_SLOT] = i;
                        stt[TUTORIAL_SELECTION_SLOT] = i;
                        chg[SAVE_SLOT_SELECTION_SLOT] = true;
                        chg[TUTORIAL_SELECTION_SLOT] = true;
                        break;
                    }
                    if (isReleasedIn(165, baseY + (i * 84) - 32, 310, 64)) {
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
                for (int i = 0; i < SAVE_SLOT_COUNT; i++) {
                    // Rows are 64 apart, starting 25 above listTop.
                    if (isPressedIn(165, listTop + (i << 6) - 25, 310, 64)) {
                        stt[TUTORIAL_SELECTION_SLOT] = i;
                        autoLoad = true;
                        chg[TUTORIAL_SELECTION_SLOT] = true;
                        break;
                    }
                    // The release is tested against the selected row, not row i.
                    if (isReleasedIn(165, listTop + (stt[TUTORIAL_SELECTION_SLOT] << 6) - 25, 310, 64)) {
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
                    menuBlink = true;
                }
                if (isReleasedIn(320, 140, 320, 150)) {
                    menuBlink = false;
                }

                //マウス座標に応じて画面にポインターのエフェクトを表示
                if (lastTouchX > 0 && lastTouchY > 72 && lastTouchX < 640 && lastTouchY < 340) {
                    // While pressed, the ring grows by 5 per frame up to 20. After release it
                    // shrinks by 5 per frame and is drawn until its size goes negative.
                    if (leftPressed && !rightPressed) {
                        cg.setColor(graydark);
                        // Four arcs with diameters d to d - 3 draw a ring about 4 pixels thick.
                        cg.drawArc((lastTouchX - (eff_pointer / 2)), (lastTouchY - (eff_pointer / 2)), eff_pointer, eff_pointer, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 1) / 2)), (lastTouchY - ((eff_pointer - 1) / 2)), eff_pointer - 1, eff_pointer - 1, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 2) / 2)), (lastTouchY - ((eff_pointer - 2) / 2)), eff_pointer - 2, eff_pointer - 2, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 3) / 2)), (lastTouchY - ((eff_pointer - 3) / 2)), eff_pointer - 3, eff_pointer - 3, 0, 360);
                        if (eff_pointer < 20) {
                            eff_pointer += 5;
                        }

                    } else if (eff_pointer >= 0) {
                        cg.setColor(grayleft);
                        cg.drawArc((lastTouchX - (eff_pointer / 2)), (lastTouchY - (eff_pointer / 2)), eff_pointer, eff_pointer, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 1) / 2)), (lastTouchY - ((eff_pointer - 1) / 2)), eff_pointer - 1, eff_pointer - 1, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 2) / 2)), (lastTouchY - ((eff_pointer - 2) / 2)), eff_pointer - 2, eff_pointer - 2, 0, 360);
                        cg.drawArc((lastTouchX - ((eff_pointer - 3) / 2)), (lastTouchY - ((eff_pointer - 3) / 2)), eff_pointer - 3, eff_pointer - 3, 0, 360);
                        eff_pointer -= 5;


                    }
                }

                // Triggered only when the last touch y is between 221 and 229.
                if (lastTouchX > 0 && lastTouchY > 220 && lastTouchX < 640 && lastTouchY < 230) {
                    ex = true;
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
}
