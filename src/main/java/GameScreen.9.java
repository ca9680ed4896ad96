import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int MODE_ZONE = 2;
    private static final int MODE_BOSS = 3;
    private static final int MODE_ACHIEVEMENT = 4;
    private static final int MODE_CINEMATIC = 5;

    private static final int INPUT_COOLDOWN_FRAMES = 12;

    private static int[][] choiceTree;
    static int[][] armorTable;
    private static boolean confirmPending;
    private static int confirmMode;
    static Graphics graphics;
    static byte[] keyState;
    private static int screenId;
    static boolean exitRequested;
    private static boolean fastMode;
    private static boolean enteringState;
    private static Graphics backGraphics;
    private static Image backgroundImage;
    private static Graphics offGraphics;
    private static int adIndex;
    private static Sprite activeMenu;
    private static byte[] savedData;
    private static int[] selections;
    private static boolean branchPending;
    private static boolean canGoBack;
    private static boolean[] choiceChanged;
    private static int[] counters;
    private static int activeSlot;
    private static int battleRound;
    static byte[] settings;
    static int gameMode;
    private static boolean dialogOpen;
    static boolean isRunning;
    static int[] counters2;
    private static int[] hpValues;
    private static int[][] itemColors;
    private static short[][] baseStats;
    private static boolean gameReady;
    private static boolean hasBonus;
    private static int bonusLevel;
    private static int enemyCount;
    private static int bestScore;
    static int bonusLimit;
    static int score;
    static int bonus2;
    static int cameraY;
    private static int alertTimer;
    private static int alertTick;
    private static long holdTime;
    static int eventFlags;
    private static int angleA;
    private static int angleB;
    private static int angleC;
    private static int drawnMax;
    private static int drawnTarget;
    private static int fadeF;
    private static int baseScale;
    static boolean isPaused;
    static Sprite[] sprites;
    private static int animTick;
    private static int animLength;
    private static int animPhase;
    private static int bulletY;
    private static int[] bulletLife;
    private static int bonusTotal;
    private static int bonusTimer;
    private static int bonusCount2;
    static int stageIndex;
    private static Sprite[] fonts;
    static Sprite cursorSprite;
    private static int chargeLevel;
    private static int menuScroll;
    private static boolean menuOpen;
    private static byte[] hintData;
    private static Sprite backdrop;
    static int baseX;
    private static int cameraDistance2;
    static int cooldown2;
    private static int pathX;
    private static int baseAngle;
    private static int lastIndex2;
    static int cameraX;
    private static int lastSeed;
    static int fadeLevel;
    private static int fadeTimer;
    static int baseCenterX;
    static int baseCenterY;
    static int anchorX;
    static int anchorY;
    private static int farScrollX;
    private static int hudMarginX;
    private static int farScrollY;
    private static int nearScrollX;
    private static int buttonX;
    private static int buttonY;
    private static int bias;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static byte hudMode;
    static int trackLength;
    static int lapCount;
    static int bulletCount;
    static int maxLevel;
    static boolean melodyOn;
    static int viewHeight;
    static int viewScale;
    static short[][] roadCurves;
    static int[] lapTimes;
    private static int[] heightTable;
    static int[] trackHeights;
    private static short[] gainTable;
    private static GameObject[][] channelGroups;
    private static short[] collideCounts;
    private static GameObject[][] channelMap;
    static GameObject player;
    static GameObject companion;
    static boolean alive;
    static int cameraDistance;
    static GameObject bonus;
    static GameObject ghostPlayer;
    static GameObject allyEntity;
    static GameObject backActor;
    static GameObject[] lanes;
    static int difficulty;
    static int currentScore;
    private static int bonusFlagA;
    private static int bonusFlagB;
    private static String message;
    private static int messageTimer;
    static long elapsedSeconds;
    private static int comboA;
    private static int comboB;
    private static int comboC;
    static boolean gameOver;
    private static int bonusPoints;
    private static boolean hasCharged;
    static int animFrame;
    static boolean hardMode;
    private static Image titleImage;
    private static int fontHeight;
    private static int[] levelXp;
    private static int[][] dialogIndices;
    private static int progress;
    private static int barWidth;
    private static boolean barBlink;
    private static int cooldown;
    private static boolean actionPending;

    // Inserts a visible object into the draw list of its row, keeping the list sorted by position.
    private static void insertSprite(GameObject ld) {
        if (!ld.active)
            return;

        int vRow;
        // The row is the object's segment relative to heightTable[0], wrapped by bulletCount. With
        // bulletCount 100, heightTable[0] 97 and segment 2, the raw row is -95 and becomes 5.
        if ((vRow = ld.segment - heightTable[0]) < 0)
            vRow += bulletCount;
        // Rows 0 to 8 always qualify. Row 9 takes only objects whose position is before cameraX,
        // so the far row is cut at the camera offset.
        if (vRow < 9 || vRow == 9 && ld.position < cameraX) {
            if (!ld.isVisibleIn(vRow))
                return;
            int cp = gainTable[vRow];
            GameObject[] objList = channelGroups[vRow];
            int spot = 0;
            // When the row's draw list is full, the object is not drawn, but the kind check below
            // still runs.
            if (cp < objList.length) {
                // The row list is kept in descending position order. The scan stops at the first
                // entry with a smaller position, so the new object goes in front of it and after
                // any equal ones.
                while (spot < cp) {
                    if (objList[spot].position < ld.position)
                        break;
                    spot++;
                }
                // This shifts the tail right by one to open the slot. It only runs when cp is
                // below the array length, so the last write stays in bounds.
                for (int f1 = cp; f1 > spot; f1--)
                    objList[f1] = objList[f1 - 1];
                objList[spot] = ld;
                gainTable[vRow]++;
            }
            // Kinds 0 and 4 are also recorded in the row's channelMap list, counted by
            // collideCounts, whether or not the draw list had room.
            if (ld.kind == 0 || ld.kind == 4) {
                channelMap[vRow][collideCounts[vRow]] = ld;
                collideCounts[vRow]++;
            }
        }
    }

    private static void resetLevel() {
        baseX = 128;
        cameraDistance2 = 1200;
        bias = 0;
        dialogOpen = false;
        isRunning = false;

        for (int i = 0; i < 2; i++)
            lanes[i].active = false;

        // In zone and boss modes, the companion, ally, bonus and back actors keep their active
        // flags, and GameObject.resetAll is skipped further down.
        if (gameMode != MODE_ZONE && gameMode != MODE_BOSS)
            companion.active = false;
        if (gameMode != MODE_ZONE && gameMode != MODE_BOSS)
            allyEntity.active = false;
        if (gameMode != MODE_ZONE && gameMode != MODE_BOSS)
            bonus.active = false;
        ghostPlayer.active = false;
        if (gameMode != MODE_ZONE && gameMode != MODE_BOSS)
            backActor.active = false;
        player.place(0, bulletCount - 1, 1023, 0);
        player.speed = 0;
        player.steering = 0;
        player.active = true;

        GameObject.hitCount = 0;
        GameObject.lastHitIndex = -1;
        pathX = 0;
        baseAngle = 0;
        lastIndex2 = player.segment;
        // The camera trails the player by 840 units within a 1024-unit segment. If that goes
        // negative, it borrows from the previous segment: position 100 gives -740, then 284, and
        // lastIndex2 wraps from 0 to bulletCount - 1.
        cameraX = player.position - 840;
        lastSeed = player.lateral;
        fadeLevel = 0;
        baseCenterX = 0;
        baseCenterY = 0;
        if (cameraX < 0) {
            cameraX += 1024;
            if (--lastIndex2 < 0)
                lastIndex2 += bulletCount;
        }
        farScrollX = 0;
        nearScrollX = 0;
        anchorY = 272;
        bonusLimit = 0;
        // 0x1000 is 1.0 in the 12-bit fixed point shown by the >> 12 below. bonus2 = 0x400 is
        // therefore 0.25.
        GameObject.scaleX = 0x1000;
        GameObject.scaleY = 0x1000;
        short base;
        // In 12-bit fixed point, total is base × (1 + hpValues[4]/4096), so cameraY is 4096
        // divided by that factor. For example, hpValues[4] = 4096 makes total twice base and
        // cameraY 2048.
        int total = (base = baseStats[settings[0]][3]) + (base * hpValues[4] >> 12);
        cameraY = (base << 12) / total;
        bonus2 = 0x400;
        score = 0;
        comboA = 0;
        comboB = 0;
        comboC = 0;
        gameOver = false;
        lastSeed = player.lateral;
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
            int last2 = idx < 3 ? 30 * viewScale >> 7 : 20 * viewScale >> 7;
            GameObject.limits[idx][0] = GameObject.limits[idx][1] = last2;
        }
        if (gameMode != MODE_ZONE && gameMode != MODE_BOSS)
            GameObject.resetAll();

        if (gameMode == MODE_CINEMATIC)
            difficulty = 1;
        else if (gameMode == MODE_BOSS)
            difficulty = 0;
        else if (gameMode == MODE_ZONE)
            difficulty = 3;
        else
            difficulty = maxLevel;
        initRandomParams();
        holdTime = 0L;

        for (int a = 0; a < counters2.length; a++)
            counters2[a] = 0;
        player.state = 0;
        GameObject.direction = 1;
        if (gameMode == MODE_CINEMATIC) {
            bonusPoints = 20;
        } else if (gameMode == MODE_ACHIEVEMENT) {
            score = 30000;
            // counters2 was zeroed just above, so after this counters2[13] holds exactly 30000.
            // The zeroing must stay before this block.
            counters2[13] += 30000;
            bonus2 = 0x1000;
        } else if (gameMode == MODE_BOSS) {
            // Zone and boss modes start the player at -7168, which is 7 × 1024 units, with state
            // -1 instead of 0.
            player.place(0, bulletCount - 1, -7168, 0);
            player.topSpeed = 68266;
            elapsedSeconds = 0L;
            player.state = -1;
        } else if (gameMode == MODE_ZONE) {
            player.place(0, bulletCount - 1, -7168, 0);
            player.topSpeed = 68266;
            bonusFlagA = 0;
            bonusFlagB = 0;
            message = "";
            messageTimer = 0;
            player.state = -1;
        }
        currentScore = 0;
        isPaused = false;
        animTick = 0;
        animPhase = -1;
        animLength = -1;
        bulletY = 0;
        for (int b = 0; b < 1; b++)
            bulletLife[b] = 0;
        bonusTotal = 0;
        bonusTimer = 0;
        bonusCount2 = 0;
        // These copy hudMarginX and buttonX, which this method does not set, so their current
        // values carry over.
        farScrollY = hudMarginX;
        buttonY = buttonX;
        farScrollX = 0;
        nearScrollX = 0;

        GameObject.clearEffects();
        menuScroll = 0;
        menuOpen = false;
        eventFlags = 0;
        // These angles copy bonus2, which the mode block may have raised to 0x1000, so they must
        // follow it.
        angleA = bonus2;
        angleC = bonus2;
        angleB = bonus2;
        drawnMax = 0;
        drawnTarget = 0x1000;
        // fadeF copies difficulty, so it has to stay after the per-mode difficulty choice.
        fadeF = difficulty;
        baseScale = 0x400;
        cooldown2 = 0;
        resetViewport();
        animFrame = 0;
        anchorX = 0;
        fadeTimer = 0;

        GameObject.flashTimer = 0;
        GameObject.shakeTimer = 0;
        hasCharged = false;
        hardMode = false;
        // The guard skips this on the first reset. Afterwards dialogIndices is always null.
        if (dialogIndices != null) {
            for (int idx = 0; idx < dialogIndices.length; idx++)
                dialogIndices[idx] = null;
            dialogIndices = null;
        }
    }

    private static void beginChoices(int round) {
        for (int i = 0; i < 10; i++) {
            selections[i] = 0;
            choiceChanged[i] = false;
        }
        activeSlot = 0;
        battleRound = round;
        branchPending = true;
    }

    private static void selectOption(int index) {
        int next;
        // A choiceTree row holds its scene id in column 0 and its option targets from column 3 on.
        // A target of -1 means go back one level.
        if ((next = choiceTree[battleRound][index + 3]) == -1) {
            popChoice();
            return;
        }
        int target = choiceTree[next][0];
        // The current round is pushed on the counters stack at activeSlot before moving down, so
        // popChoice can return to it.
        counters[activeSlot] = battleRound;
        setScene(target);
        battleRound = next;
        activeSlot++;
    }

    private static void popChoice() {
        // At the root (activeSlot 0), going back does nothing.
        if (activeSlot > 0) {
            activeSlot--;
            battleRound = counters[activeSlot];
            branchPending = true;
            setScene(choiceTree[battleRound][0]);
        }
    }

    private static boolean checkNavKeys(int slot, int optionCount,
                                        int decKey, int incKey, boolean wrap) {
        // A negative keyState entry means pressed. This returns true only while branchPending is
        // set and one of the confirm keys 15, 18 or 6 is down.
        if (branchPending && (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0)) {
            if (canGoBack) {
                try {
                    // The sound only starts if channel 0 is idle. Exceptions are swallowed so a
                    // sound failure never blocks the confirm.
                    if (!Resources.isSoundPlaying(0))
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
        fillClipped(0, 0, 640, 360);
        if (titleImage != null)
            graphics.drawImage(titleImage, 0, 0, 0);
        drawFooter(false);
    }

    private static void drawProgress() {
        int frames = activeMenu.getFrameCount(0);
        // The animation cycles every 60 frames. Ticks beyond the sprite's frame count show frame
        // 0.
        int tick = animFrame % 60;
        activeMenu.drawAnimFrame(graphics, 0, tick < frames ? tick : 0, 270, -15, 0);
    }

    private static void drawFooter(boolean highlight) {
        fonts[0].setPalette(1);
        drawStringAt("\u00a9 2009 EXAMPLE GAMES", 0, 320, 348, 17);
    }

    private static boolean handleAction(int action) {
        boolean handled = false;
        if (action == 0) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                // This cycles through off, 1, 2, 3, off. Leaving level 3 turns the bonus off but
                // keeps bonusLevel at 3.
                if (hasBonus) {
                    if (++bonusLevel >= 4) {
                        hasBonus = false;
                        bonusLevel = 3;
                    }
                } else {
                    hasBonus = true;
                    bonusLevel = 1;
                }
                applyVolume();
                handled = true;
            }
        } else if (action == 1) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                gameReady = !gameReady;
                handled = true;
                saveGame();
            }
        } else if (action == 2) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                // The language index wraps modulo 5. Setting exitRequested makes runMessageBox
                // redraw its cached frame and reset its selection.
                if (++adIndex >= 5)
                    adIndex -= 5;
                Resources.openPack(new StringBuffer()
                        .append("/3").append(StringTable.languages[adIndex]).toString());
                Resources.loadStrings(2);
                savedData = Resources.getTextBytes(2);
                Resources.reset(0, 0);
                Resources.closePack();
                handled = true;
                saveGame();
                exitRequested = true;
            }
        }
        return handled;
    }

    private static void saveGraphics() {
        // Must be paired with restoreGraphics, which puts the previous context back and clears
        // offGraphics.
        offGraphics = graphics;
        graphics = backGraphics;
    }

    private static void restoreGraphics() {
        graphics = offGraphics;
        offGraphics = null;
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

    private static boolean isItemReady(int itemIndex, int slot) {
        boolean loaded = false;
        Sprite sprite;
        // Despite the name, this returns true when the cache had to be built for the slot, and
        // false when the frame was already cached.
        if ((sprite = sprites[armorTable[itemIndex][2]]).frameCache == null || sprite.frameCache[slot] == null
                || sprite.frameCache[slot][0] == null) {
            sprite.buildCache(slot, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void clearItemCache(int itemIndex) {
        Sprite sprite = sprites[armorTable[itemIndex][2]];
        if (sprite.frameCache == null)
            return;
        for (int i = 0; i <= itemColors[itemIndex].length; i++)
            if (sprite.frameCache[i] != null)
                sprite.frameCache[i][0] = null;
    }

    private static boolean runMessageBox(int index) {
        // Entering or fast mode forces slot 1 back to the first choice, whatever index is passed.
        if (enteringState || fastMode)
            selections[1] = 0;
        // The full panel is redrawn through the back context only when the selection changed or
        // exitRequested is set. Other frames just blit backgroundImage.
        if (choiceChanged[index] || exitRequested) {
            if (exitRequested)
                selections[index] = 0;
            exitRequested = false;
            choiceChanged[index] = false;
            saveGraphics();
            setClipRegion(0, 0, 640, 360);
            drawTitleScreen();
            graphics.setColor(0xdee3f1);
            graphics.fillRect(0, 137, 640, 198);
            fonts[1].setPalette(1);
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
            fonts[2].setPalette(0);
            if (screenId == 34)
                measureText(wrapped, 1, 320, 138, 17);
            else
                measureText(wrapped, 1, 320, 147, 17);
            restoreGraphics();
            setClipRegion(0, 0, 640, 360);
            choiceChanged[index] = false;
        }
        drawCachedFrame();
        for (int i = 0; i < 2; i++) {
            if (selections[index] == i)
                fonts[1].setPalette(0);
            else
                fonts[1].setPalette(1);
            // The two buttons are 84 pixels apart, at y 205 and y 289. The arrow follows the same
            // spacing.
            sprites[50].drawFrame(graphics, fontHeight, 320, 205 + i * 84, 3);
            drawTextAt(i == 1 ? 14 : 13, 1, 320, 205 + i * 84, 3);
        }
        drawProgress();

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
            spriteIndex = GameData.spriteTable[settings[4]][1];
        else
            spriteIndex = 32;
        if (sprites != null && sprites[spriteIndex] != null)
            backdrop = sprites[spriteIndex];
        else {
            backdrop = loadSprite(spriteIndex, false, 0, -1);
            backdrop.buildCache(0, 0, -1, -1);
        }
    }

    private static void drawLoadingScreen() {
        setClipRegion(0, 0, 640, 360);
        graphics.setColor(0xdee3f1);
        fillClipped(0, 0, 640, 360);
        if (backdrop != null) {
            backdrop.setPalette(0);
            backdrop.drawFrame(graphics, 0, 0, 310, 0);
        } else {
            // With no backdrop loaded, a negative settings[4] uses spriteTable row 1.
            byte index = settings[4] < 0 ? (byte) 1 : settings[4];
            int spriteIndex = GameData.spriteTable[index][1];
            sprites[spriteIndex].setPalette(0);
            sprites[spriteIndex].drawFrame(graphics, 0, 0, 310, 0);
        }
        fonts[0].spacing = 0;
        if (hintData != null)
            measureLocalized(hintData, 0, 320, 110, 3);
        int barY = 175;
        int centerX = 320;
        graphics.setColor(0);
        // The outline and track match drawBar's fill: 140 pixels wide starting at x 250, y 174.
        graphics.drawRect(249, 173, 141, 3);
        graphics.setColor(0x484848);
        fillClipped(250, 174, 140, 2);
        fonts[0].setPalette(0);
        drawLocalized(savedData, 0, 320, 163, 3);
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
                        .randomInt(0x10a, 0x112)),
                0, 570);
    }

    private static void drawHud(Graphics target, String title, int iconIndex,
                                int clearBackground, int bottomY, String leftLabel, String rightLabel,
                                boolean showCenterIcon, boolean showStatusBar) {
        if (clearBackground >= 0) {
            target.setColor(0xffffff);
            target.fillRect(0, 0, 640, 360);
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
        fonts[1].setPalette(0);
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
            int levelIndex = enemyCount < 30 ? enemyCount : 29;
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
            if (barWidth < progressWidth && barBlink) {
                int frames = sprites[34].getFrameCount(0);
                sprites[34].drawAnimFrame(graphics, 0, animFrame
                                % frames, barWidth, 338,
                        0);
            }
            fonts[1].setPalette(2);
            drawStringAt(
                    Resources
                            .getString(0xc2),
                    1, 540, 343, 24);
            drawStringAt(String.valueOf(enemyCount), 1, 550, 343, 20);
            fonts[1].setPalette(2);
            drawStringAt(formatNumber(bestScore), 1, 10, 343, 20);
        }
        String noLabel = null;
        String leftCopy = leftLabel;
        drawSoftkeys(leftLabel, noLabel, 0);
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
        fonts[0].setPalette(1);
        measureText(title, 0, 320, 40, 17);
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
        fonts[0].setPalette(1);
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
        // In mode 1 touch releases do not set confirmMode. Key 19 or a bottom-box release still
        // returns 2 below.
        if (mode != 1) {
            if (isReleasedIn(290, 235, 65, 65)) {
                actionPending = true;
                confirmMode = 2;
            }
            if (isReleasedIn(290, 165, 65, 65)) {
                actionPending = true;
                confirmMode = 1;
            }
        }
        if (keyState[19] >= 0 && !isReleasedIn(290, 235, 65, 65)) {
            if (keyState[15] >= 0 && keyState[18] >= 0 && keyState[6] >= 0
                    && !isReleasedIn(290, 165, 65, 65)) {
                // Keys 11 and 3 toggle only in mode 0, while keys 12 and 9 toggle in any mode. The
                // toggle 3 - confirmMode swaps 1 and 2.
                if (mode == 0 && (keyState[11] < 0 || keyState[3] < 0) || keyState[12] < 0
                        || keyState[9] < 0)
                    confirmMode = 3 - confirmMode;
                return 0;
            }
            // A confirm key or a top-box release ends the dialog with the highlighted choice, or 2
            // in mode 1, and blocks input for 12 frames.
            actionPending = true;
            confirmPending = false;
            cooldown = INPUT_COOLDOWN_FRAMES;
            if (mode == 1)
                return 2;
            return confirmMode;
        }
        // Key 19 or a bottom-box release cancels. It has the same 12-frame input cooldown as a
        // confirm.
        actionPending = true;
        confirmPending = false;
        cooldown = INPUT_COOLDOWN_FRAMES;
        return 2;
    }
}
