import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared by the screens below. Confirm input is a negative keyState at
 * index 15, 18 or 6.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[][] itemData;
    private static int[][] charData;
    static final int[][] armorTable;
    private static int[][] skillTable;
    static Graphics graphics;
    static byte[] keyState;
    private static int frameCounter;
    static long elapsedTime2;
    private static int screenId;
    private static boolean enteringState;
    private static int deltaTime;
    private static Sprite[] bannerSprites;
    private static int[] selections;
    private static boolean branchPending;
    private static boolean[] choiceChanged;
    private static int activeSlot;
    static byte[] settings;
    static int gameMode;
    private static boolean dialogOpen;
    static boolean isRunning;
    static int[] counters2;
    private static boolean loaded;
    private static int[] cacheIntsA;
    private static int[] cacheIntsB;
    private static int[][] cacheIntGrid;
    private static byte[][][] animFrames3;
    private static int[][][] animData;
    private static int enemyCount;
    private static byte[][] bestRanks;
    private static int[][] bestScores;
    private static boolean bossActive;
    private static boolean canContinue;
    private static long specialTime;
    static int score;
    static int bonus2;
    static int cameraY;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static int baseCenterY;
    static int anchorX;
    static int anchorY;
    static int[] angles;
    static byte[] mapBytes;
    static int maxLevel;
    static boolean melodyOn;
    static short[] curveBuffer;
    static int[] hpList;
    static int[] attackList;
    static int difficulty;
    static int animFrame;
    private static int[] levelXp;
    private static int[][] cardSlots;
    private static byte[][] unlockFlags;
    private static int[][] dialogIndices;
    private static int dialogIndex;
    private static int dialogPage;
    private static int progress;
    private static int dialogSpeed;
    private static int dialogDelay;
    private static int barWidth;
    private static boolean barBlink;
    private static int dialogChoice;
    private static int[][] bonusTable3;
    private static boolean choiceOpen;
    private static int choiceIndex;

    private static void drawCards(int selected) {
        byte row = settings[1];
        // The background is redrawn only when the screen opens or the active slot's choice
        // changed. Clearing the flag makes later frames skip it.
        if (enteringState || choiceChanged[activeSlot]) {
            saveGraphics();
            drawHud(graphics, Resources.getString(184), 4, 11, 100, Resources.getString(2), null, true, true);
            // A negative scene setting falls back to scene 1.
            byte scene = settings[4] < 0 ? (byte) 1 : settings[4];
            int background = GameData.sceneInfo[scene][1];
            sprites[background].setPalette(0);
            // Clipping to y 339 keeps the background off the bottom 21 rows. The full 640x360 clip
            // is restored right after.
            setClipRegion(0, 0, 640, 339);
            sprites[background].drawFrame(graphics, 0, 0, 320, 0);
            setClipRegion(0, 0, 640, 360);
            choiceChanged[activeSlot] = false;
            restoreGraphics();
        }

        if (screenId == 33) {
            saveGraphics();
        } else {
            drawCachedFrame();
        }

        // Cards sit 66 px apart from x 188: the first three at 188, 254 and 320.
        int x = 188;
        for (int i = 0; i < animData[row].length; ++i) {
            int type = animData[row][i][0];
            // Flag 0 is locked: a placeholder frame, title string 243 and a hint instead of the
            // record.
            if (unlockFlags[row][i] == 0) {
                sprites[34].drawFrame(graphics, 10, x, 40, 0);
            } else {
                int icon = itemData[type][1];
                if (selected == i) {
                    sprites[36].setPalette(0);
                } else {
                    sprites[36].setPalette(1);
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

        int selectedType = animData[row][selected][0];
        int titleId = unlockFlags[row][selected] == 0 ? 243 : itemData[selectedType][0];
        fonts[1].setPalette(1);
        drawTextAt(titleId, 1, 320, 102, 17);
        if (unlockFlags[row][selected] != 0 && screenId != 33) {
            if (branchPending) {
                // Rotating perspective outline of the selected track
                int prevX = 0;
                int prevY = 0;
                byte[] track = animFrames3[settings[1]][selections[activeSlot]];

                for (int step = 0; step <= 32; ++step) {
                    // Precedence makes this ((elapsedTime2 >> 7) + step) << 6. Each step moves 64
                    // entries of the 2048-entry cycle masked below, so 32 steps make one full
                    // turn, and the whole outline turns by 64 entries every 128 time units.
                    int angle = (int) (elapsedTime2 >> 7) + step << 6;
                    // Step 32 reads point 0 again, so the last segment closes the outline.
                    int point = step & 0x1f;
                    // The low 5 bits hold a radius of 0..31, turned into 12-bit fixed point and
                    // divided by 12: 24 gives (24 << 12) / 12 = 8192.
                    int radius = ((track[point] & 0x1f) << 12) / 12;
                    // The byte is signed, so the top three bits give -4..3. A value of 2 gives ((2
                    // - 1) << 12) >> 3 = 512.
                    int height = (track[point] >> 5) - 1 << 12 >> 3;
                    int px = radius * Resources.sineTable[angle & 0x7ff] >> 12;
                    // The offset of 512 is a quarter of the 2048-entry cycle, so depth runs a
                    // quarter turn out of phase with px.
                    int pz = radius * Resources.sineTable[512 - angle & 0x7ff] >> 12;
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

            fonts[0].setPalette(0);

            drawStringDefault(animData[row][selected][3] + Resources.getString(240), 0, 370, 230, 17, false);
            // -1 means no record is stored.
            if (bestScores[row][selected] != -1) {
                drawStringAt(Resources.getString(241), 0, 370, 255, 17);
                String best = null;
                // The record format depends on card type: 0 shows a rank string, 2 to 5 a time, 1
                // a count with unit string 286. Other types show nothing.
                if (animData[row][selected][0] == 0) {
                    best = Resources.getString(283 + bestRanks[row][selected]);
                } else if (animData[row][selected][0] == 4 || animData[row][selected][0] == 3 || animData[row][selected][0] == 2 || animData[row][selected][0] == 5) {
                    best = formatTime((long) bestScores[row][selected], 11);
                } else if (animData[row][selected][0] == 1) {
                    best = "" + bestScores[row][selected] + " " + Resources.getString(286);
                }

                if (best != null) {
                    drawStringDefault(best, 0, 470, 255, 17, false);
                }
            }
        } else {
            String hint = Resources.getString(274) + findRankIndex(cardSlots[row][selected]);
            fonts[0].setPalette(0);
            fonts[0].setPalette(0);
            measureText(wrapTextString(hint, 0, 120), 0, 320, 160, 17);
        }

        fonts[1].setPalette(1);
        drawTextAt(charData[row][1], 1, 320, 135, 17);
        // A rank of -1 hides the medal; otherwise the rank selects its palette.
        if (bestRanks[row][selected] != -1) {
            int frameCount = sprites[52].getFrameCount(0);
            int frame;
            // Play the medal animation, then hold the first frame for 20 ticks
            if ((frame = animFrame % (frameCount + 20)) >= frameCount) {
                // With 8 frames the cycle is 28 ticks: 8 animated, then 20 on frame 0.
                frame = 0;
            }

            sprites[52].setPalette(bestRanks[row][selected]);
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
            choiceIndex = -1;
            choiceOpen = false;
            specialTime = 0L;
            bonusTable3[0][0] = 0;

            // Rows 1..8 take their targets from counters2 through skillTable. Row 0 restarts its
            // count at 0.
            for (int row = 1; row <= 8; ++row) {
                bonusTable3[row][0] = 0;
                bonusTable3[row][1] = counters2[skillTable[row][2]];
            }

            saveGraphics();
            drawHud(graphics, Resources.getString(191), 15, 11, 62, null, null, false, false);
            int titleId = 282;
            int titleY = 45;
            if (dialogOpen) {
                titleId = 281;
                // The difficulty banner appears outside modes 1, 4 and 5 and moves the title up
                // from y 45 to 30.
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int level = difficulty;
                    fonts[2].getFrameWidth(level + 136);
                    int palette = 1;
                    // Difficulty 1 and 2 use palette 0, others palette 1.
                    if (level == 1 || level == 2) {
                        palette = 0;
                    }

                    fonts[2].setPalette(palette);
                    drawTextAt(level + 320, 2, 320, 47, 17);
                    titleY = 30;
                }
            }

            fonts[1].setPalette(0);
            drawStringAt(Resources.getString(titleId), 1, 320, titleY, 17);
            restoreGraphics();
        }

        drawCachedFrame();
        fonts[0].setPalette(0);
        fonts[1].setPalette(2);

        for (int row = 0; row < 10; ++row) {
            // Precedence: row 9 shows only when gameMode is 5 and dialogOpen holds.
            if (row != 9 || gameMode == 5 && dialogOpen) {
                if ((choiceIndex & 1 << row) != 0) {
                    saveGraphics();
                    drawTextDefault(row + 324, 0, 20, 73 + row * 20, 20, false);
                    restoreGraphics();
                    choiceIndex &= ~(1 << row);
                }

                // A value still counting is drawn every frame over the cached image. When it
                // finishes, it is drawn once between saveGraphics and restoreGraphics and its bit
                // is cleared.
                if ((choiceIndex & 1 << row + 16) != 0) {
                    drawStringAt(formatNumber(bonusTable3[row + 0][0]), 1, 620, 73 + row * 20, 24);
                }

                // Rows count up one after another; stop at the first still counting
                if (advanceClamped(bonusTable3[row + 0], bonusTable3[row + 0][1] / 20)) {
                    saveGraphics();
                    drawStringAt(formatNumber(bonusTable3[row + 0][0]), 1, 620, 73 + row * 20, 24);
                    restoreGraphics();
                    choiceIndex &= ~(1 << row + 16);
                } else {
                    break;
                }
            }

            // Reaching row 9 means no earlier row broke out, so the total can show.
            if (row == 9) {
                choiceOpen = true;
            }
        }

        if (choiceOpen) {
            fonts[1].setPalette(0);
            drawStringAt(Resources.getString(247), 1, 20, 300, 20);
            drawStringAt(formatNumber(score), 1, 620, 300, 24);
        }

        if (frameCounter % 16 < 8) {
            fonts[1].setPalette(0);
            drawStringAt(Resources.getString(337), 1, 320, 325, 17);
        }

        // The first confirm calls advanceClamped on every row with step 0 and shows the total. A
        // confirm after that saves and leaves.
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            if (choiceOpen) {
                saveGame();
                // A positive dialogSpeed leads to scene 36. Otherwise scene 37 opens at its first
                // category and page.
                if (dialogSpeed > 0) {
                    setScene(36);
                } else {
                    setScene(37);
                    dialogIndex = 0;
                    dialogPage = 0;
                }
            } else {
                for (int row = 0; row < 10; ++row) {
                    advanceClamped(bonusTable3[row + 0], 0);
                }

                choiceOpen = true;
            }
        }

    }

    private static void drawResults() {
        // Scene type 2 shifts the totals 35 px right and swaps the rank banner for wrapped text
        // and sprite 31.
        int xTotalOffset = settings[4] == 2 ? 35 : 0;
        if (enteringState || bossActive) {
            bossActive = false;
            saveGraphics();
            specialTime = 0L;
            dialogChoice = 0;
            barBlink = true;
            drawHud(graphics, Resources.getString(191), 15, 11, 62, null, null, false, true);
            if (settings[4] != 2) {
                int rankY = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int diff = difficulty;
                    fonts[2].getFrameWidth(diff + 136);
                    int frame = 1;
                    if (diff == 1 || diff == 2) {
                        frame = 0;
                    }

                    fonts[2].setPalette(frame);
                    drawTextAt(diff + 320, 2, 320, 47, 17);
                    rankY = 30;
                }

                fonts[0].setPalette(1);
                drawStringAt(Resources.getString(281), 0, 320, rankY, 17);
            } else {
                fonts[0].setPalette(1);
                measureText(wrapTextString(Resources.getText(309), 0, 640), 0, 320, 45, 17);
                setClipRegion(0, 0, 640, 339);
                sprites[31].setPalette(0);
                sprites[31].drawFrame(graphics, 0, dialogChoice, 350, 0);
                setClipRegion(0, 0, 640, 360);
            }

            fonts[0].setPalette(0);
            drawTextAt(307, 0, xTotalOffset + 320, 72, 17);
            // dialogSpeed is split into digits drawn with font frames 135 + digit, so 0..999 fit.
            // 47 gives frames 139 and 142.
            int hundreds = dialogSpeed / 100;
            int tens = dialogSpeed % 100 / 10;
            int ones = dialogSpeed % 10;
            int hundredsWidth = fonts[2].getFrameWidth(hundreds + 135);
            int tensWidth = fonts[2].getFrameWidth(tens + 135);
            int onesWidth = fonts[2].getFrameWidth(ones + 135);
            fonts[2].setPalette(1);
            int left;
            if (hundreds > 0) {
                // Digits are centred with 6 px gaps. Without a hundreds digit, hundredsWidth = -6
                // makes tensX equal left, so the formulas below serve both cases.
                left = (640 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + xTotalOffset;
                fonts[2].drawFrame(graphics, hundreds + 135, left, 95, 0);
            } else {
                left = (640 - (tensWidth + onesWidth + 6) >> 1) + xTotalOffset;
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
        int window = enemyCount < 30 ? enemyCount : 29;
        // Target fill in pixels: thresholds 100 and 200 with progress 150 give 640 * 50 / 100 =
        // 320.
        int current = 640 * (progress - levelXp[window - 1]) / (levelXp[window] - levelXp[window - 1]);
        graphics.setColor(7639706);
        graphics.fillRect(0, 337, 640, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 338, 638, 3);
        graphics.setColor(6610664);
        graphics.fillRect(1, 338, barWidth - 2, 3);
        // The tip sprite shows only during the fill, while the drawn bar is still short of its
        // target.
        if (barWidth < current && barBlink) {
            int frameCount = sprites[34].getFrameCount(0);
            sprites[34].drawAnimationFrame(graphics, 0, animFrame % frameCount, barWidth, 338, 0);
        }

        // Seven ticks at multiples of 80 divide the 640 px bar into eighths.
        for (int j = 1; j < 8; ++j) {
            graphics.setColor(7639706);
            graphics.fillRect(j * 80, 338, 1, 3);
        }

        fonts[0].setPalette(0);
        window = enemyCount < 30 ? enemyCount : 29;
        // The label shows the lower threshold plus dialogDelay, not progress itself.
        int current1 = levelXp[window - 1] + dialogDelay;
        int next = levelXp[window];
        drawStringAt(Resources.getString(307) + ": " + current1 + "/" + next, 0, xTotalOffset + 320, 300, 17);
        // barBlink is set while the bar fills. Once advanceSegment returns true and canContinue
        // holds, the panel with string 308 shows for 12288 time units.
        if (barBlink) {
            if (advanceSegment() && canContinue) {
                barBlink = false;
                specialTime = 12288L;
            }
        } else if (specialTime > 0L) {
            graphics.setColor(0);
            graphics.fillRect(230, 70, 180, 70);
            fonts[0].setPalette(1);
            drawTextAt(308, 0, 320, 80, 17);
            // Two digits meet at the centre: tens end at 318 and ones start at 322. A single digit
            // is centred alone.
            if (enemyCount >= 10) {
                int tensFrame = 135 + enemyCount / 10;
                int tensX = 320 - fonts[2].getFrameWidth(tensFrame) - 2;
                fonts[2].drawFrame(graphics, tensFrame, tensX, 95, 0);
                int onesFrame = 135 + enemyCount % 10;
                fonts[2].drawFrame(graphics, onesFrame, 322, 95, 0);
            } else {
                int digitFrame = 135 + enemyCount;
                int digitX = 640 - fonts[2].getFrameWidth(digitFrame) >> 1;
                fonts[2].drawFrame(graphics, digitFrame, digitX, 95, 0);
            }

            specialTime -= (long) deltaTime;
            // Landing exactly on 0 is turned into -1 so the exit check below still fires. An
            // overshoot goes negative directly.
            if (specialTime == 0L) {
                specialTime = -1L;
            }
        }

        if (frameCounter % 16 < 8) {
            drawStringAt(Resources.getString(337), 1, 320, 260, 17);
        }

        // The first confirm completes the fill at once and either opens the panel or, without
        // canContinue, leaves. A confirm during the panel cuts it short.
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            updateRank();
            advanceSegment();
            // Precedence: barBlink || (settings[4] == 2 && dialogChoice < -9).
            if (barBlink || settings[4] == 2 && dialogChoice < -9) {
                dialogChoice = -9;
                barBlink = false;
                if (canContinue) {
                    specialTime = 12288L;
                } else {
                    specialTime = -1L;
                }
            } else if (specialTime > 0L) {
                specialTime = -1L;
            }
        }

        // A negative specialTime means leave: rewards, save, then scene 37 with the list reset to
        // its start.
        if (specialTime < 0L) {
            checkRankRewards();
            saveGame();
            setScene(37);
            dialogIndex = 0;
            dialogPage = 0;
        }

    }

    private static void openMainMenu() {
        // Loading must reach step 7 before the menu scene opens.
        if (Resources.loadSteps[0] < 7) {
            Resources.finishLoading();
        }

        setScene(16);
        // Choice setup runs only when not loaded. It starts with set 24 while BackgroundRenderer
        // is active, else set 0.
        if (!loaded) {
            if (BackgroundRenderer.isActive()) {
                beginChoices(24);
            } else {
                beginChoices(0);
            }

            selectOption(1);
        }
    }

    private static void drawDetailList() {
        // Without a list the menu opens at once. A null category is skipped, and after category 4,
        // the last, the menu opens.
        if (dialogIndices == null) {
            openMainMenu();
        } else if (dialogIndices[dialogIndex] == null) {
            if (dialogIndex == 4) {
                openMainMenu();
            } else {
                ++dialogIndex;
                dialogPage = 0;
            }

        } else {
            drawHud(graphics, Resources.getString(264), 15, 11, 62, null, null, false, true);
            fonts[1].setPalette(1);
            drawStringAt(Resources.getString(275), 1, 320, 32, 17);
            measureText(wrapTextString(Resources.getString(276 + dialogIndex), 1, 640), 1, 320, 50, 17);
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
            // only the six from dialogPage are drawn.
            for (int i = 0; i < dialogIndices[dialogIndex].length && dialogIndices[dialogIndex][i] != -1; ++i) {
                if (i >= dialogPage && i < dialogPage + 6) {
                    // Each entry packs two indices: high 16 bits and low 16 bits
                    int hi = dialogIndices[dialogIndex][i] >> 16;
                    int lo = dialogIndices[dialogIndex][i] & 0xffff;
                    // Categories 1 and 3 stack rows 40 px apart using shown. The others draw every
                    // entry at one fixed spot.
                    if (dialogIndex == 0) {
                        text = Resources.getString(charData[lo][1]);
                        spriteIndex = lo;
                        frame = 0;
                        textX = 320;
                        textY = 95;
                        align = 17;
                        // Centring: (640 - width) >> 1, so a 200 px banner gets 220 and is then
                        // drawn 50 px further right.
                        imgX = 640 - bannerSprites[spriteIndex].getImageWidth(0) >> 1;
                        imgY = 145;
                    } else if (dialogIndex == 1) {
                        String name = Resources.getString(charData[hi][1]);
                        text = name + "\n" + Resources.getString(itemData[lo][0]);
                        textX = 180;
                        textY = 95 + shown * 40;
                        align = 20;
                        spriteIndex = 36;
                        frame = itemData[lo][1];
                        imgX = 290;
                        imgY = textY;
                    } else if (dialogIndex == 2) {
                        text = Resources.getString(armorTable[lo][3]);
                        textX = 320;
                        textY = 160;
                        align = 17;
                        spriteIndex = armorTable[lo][2];
                        frame = 0;
                        imgX = 320;
                        imgY = 130;
                    } else if (dialogIndex == 3) {
                        String name = Resources.getString(cacheIntsA[hi]);
                        text = name + "\n" + Resources.getString(cacheIntGrid[hi][lo]) + " " + lo;
                        textX = 180;
                        textY = 95 + shown * 40;
                        align = 20;
                        spriteIndex = 36;
                        frame = cacheIntsB[hi];
                        imgX = 290;
                        imgY = textY;
                    } else if (dialogIndex == 4) {
                        text = Resources.getString(GameData.sceneInfo[lo][0]);
                        textX = 320;
                        textY = 95;
                        align = 17;
                        spriteIndex = GameData.sceneInfo[lo][1];
                        frame = 0;
                        imgX = 640 - sprites[spriteIndex].getFrameWidth(0) >> 1;
                        imgY = 341;
                    }

                    fonts[0].setPalette(1);
                    fonts[0].setPalette(0);
                    drawStringAt(text, 0, textX, textY, align);
                    setClipRegion(0, 0, 640, 360);
                    if (dialogIndex == 0) {
                        bannerSprites[spriteIndex].setPalette(0);
                        bannerSprites[spriteIndex].drawImage(graphics, frame, imgX + 50, imgY, 0);
                    } else {
                        // Images other than banners are clipped above y 337.
                        setClipRegion(0, 0, 640, 337);
                        sprites[spriteIndex].drawFrame(graphics, frame, imgX + 50, imgY, 0);
                    }

                    setClipRegion(0, 0, 640, 360);
                    ++shown;
                }

                ++total;
            }

            // The arrows show when entries lie before the page and when more remain past the six
            // shown.
            if (dialogPage > 0) {
                sprites[50].drawFrame(graphics, 8, 320, 70, 2);
            }

            if (dialogPage + 6 < total) {
                sprites[50].drawFrame(graphics, 8, 320, 170, 0);
            }

            if (frameCounter % 16 < 8) {
                drawStringAt(Resources.getString(337), 1, 320, 300, 17);
            }

            // Confirm moves to the next category. After category 4 it opens the menu.
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                if (dialogIndex == 4) {
                    openMainMenu();
                } else {
                    ++dialogIndex;
                    dialogPage = 0;
                }
            }

            // Keys 11 or 3 scroll back and take priority over 12 or 9, which scroll forward.
            // Paging moves one entry at a time and stops once the last six are shown.
            if (keyState[11] >= 0 && keyState[3] >= 0) {
                if ((keyState[12] < 0 || keyState[9] < 0) && dialogPage + 6 < total) {
                    ++dialogPage;
                }
            } else if (dialogPage > 0) {
                --dialogPage;
            }

        }
    }
}
