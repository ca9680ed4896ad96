import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] thresholds;
    static Graphics graphics;
    static byte[] keys;
    private static byte[] keyMap;
    private static int frameCounter;
    static int elapsedMillis;
    private static int state;
    private static int callerState;
    private static int nextState;
    static boolean redraw;
    private static boolean storeLanguage;
    private static int deltaTime;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int language;
    private static byte[] languageData;
    private static boolean promoShown;
    private static boolean languageConfirmed;
    private static int savedLanguage;
    static byte[] raceSelection;
    static int gameMode;
    private static int[] medalThresholds;
    private static boolean won;
    static boolean raceFinished;
    static int[] stats;
    private static boolean practice;
    private static byte[][][] scoreUnlockData;
    private static int[][][] progressUnlockIds;
    private static boolean soundEnabled;
    private static int soundLevel;
    private static int rank;
    private static int unlockPoints;
    private static byte[][] bestMedals;
    private static int[][] bestResults;
    private static int score;
    private static int bonusScore;
    private static int rankTier;
    private static boolean rankUp;
    static int currentLevel;
    static int money;
    static int playerDistance;
    private static int recordTimer;
    private static long resultTimer;
    static int eventFlags;
    private static int displayDistance;
    private static int slowDistance;
    private static int nitroDistance;
    private static int enginePitch;
    private static int previousPitch;
    static boolean paused;
    static Sprite[] sprites;
    private static int bannerOffset;
    private static int bannerTextId;
    private static Graphics bannerGraphics;
    private static int bannerStep;
    private static int pendingBonus;
    private static int bonusTimer;
    private static int bonusCount;
    static int fadeTimer;
    private static Sprite[] fonts;
    static Sprite medalSprite;
    private static int points;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static byte[] languageCache;
    static int cameraHeight;
    private static int cameraDistance;
    static int shake;
    private static int startOffset;
    static int pointerX;
    static int cameraBlend;
    static int pointerY;
    private static int cameraAngle;
    static byte difficulty;
    static int selectedCar;
    static int selectedTrack;
    static short[][] trackData;
    static int[] trackX;
    static int[] trackY;
    static byte[] segmentTypes;
    static short[] segmentCurves;
    static short[] segmentFlags;
    static byte[] segmentLanes;
    static int[] segmentHeights;
    static int[] segmentOffsets;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraAngles;
    static GameObject player;
    static GameObject opponent;
    static int cameraZoom;
    static GameObject pursuer;
    static GameObject partner;
    static int finishPosition;
    static int raceTime;
    static long penaltySeconds;
    private static int messageTimer;
    private static int missionTime;
    static int totalLaps;
    private static boolean opponentDefeated;
    private static boolean cheatsEnabled;
    static int tick;
    static final int[] bonusLevels;
    private static Image leftSoftkeyImage;
    private static Image rightSoftkeyImage;
    private static Image softkeyBlinkImage;
    private static Image softkeyBackgroundImage;
    private static Image arrowLeftBlinkImage;
    private static Image arrowLeftImage;
    private static Image arrowRightBlinkImage;
    private static Image arrowRightImage;
    private static Image logoImage;
    private static Image promotionImage;
    private static int languageFrame;
    private static int[] rankThresholds;
    private static int[] rankTierLimits;
    private static int[][] progressThresholds;
    private static int[] missionIndex;
    private static byte[][] progressUnlocked;
    private static byte[] missionUnlocked;
    private static byte[] rankUnlocked;
    private static byte[][] scoreUnlocked;
    private static int progress;
    private static int rankProgress;
    private static int[][] records;
    private static boolean leftArrowPressed;
    private static boolean rightArrowPressed;
    private static boolean centerPressed;

    private static void updateState() throws IOException {
        int counter = 0;
        switch (state) {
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
                int mypos;
                // Only state 4 hands the images and text to BackgroundRenderer. State 7 goes on
                // with what is already set.
                if (state == 4) {
                    promoShown = false;
                    BackgroundRenderer.setLogo(logoImage);
                    BackgroundRenderer.setSoftkeys(leftSoftkeyImage, rightSoftkeyImage);
                    BackgroundRenderer.setSoftkeyBackground(softkeyBlinkImage, true);
                    BackgroundRenderer.setSoftkeyBackground(softkeyBackgroundImage, false);
                    BackgroundRenderer.setArrows(arrowLeftBlinkImage, arrowRightBlinkImage, true);
                    BackgroundRenderer.setArrows(arrowLeftImage, arrowRightImage, false);
                    BackgroundRenderer.setText(str, language);
                    pollKeys();
                    mypos = 6;
                } else {
                    pollKeys();
                    mypos = 8;
                }
                setState(mypos);
                return;
            }
            case 6:
            case 8:
            {
                byte key = 0;
                // A negative entry in keys marks a pressed slot. When several slots are pressed,
                // the highest index wins, and unmapped slots give 0. keys needs at least 20
                // entries.
                for (int xcount = 0; xcount != keyMap.length; xcount++) {
                    if (keys[xcount] < 0) {
                        key = keyMap[xcount];
                    }
                }

                BackgroundRenderer.paint(graphics);
                boolean keyMenu = BackgroundRenderer.handleKey(key);
                // When the screen ends, the key map and all screen images are dropped so they can
                // be reclaimed.
                if (keyMenu) {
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
                    changeState(12, 16);
                }
                break;
            }
            case 47:
            {
                int index = 0;
                try {
                    // Shortcut keys that end the race at once
                    if (cheatsEnabled) {
                        if (keys[10] < 0) {
                            player.lap = totalLaps + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                finishPosition = (byte) Resources.random(0, 3);
                            } else if (gameMode == 5) {
                                finishPosition = 0;
                            } else if (gameMode == 1) {
                                finishPosition = 0;
                                points = medalThresholds[Resources.random(0, 3)];
                            } else if (gameMode == 4) {
                                opponentDefeated = true;
                                finishPosition = 0;
                            }
                        }
                        if (keys[8] < 0) {
                            player.lap = totalLaps + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                finishPosition = 4;
                            } else if (gameMode == 5) {
                                finishPosition = 1;
                            } else if (gameMode == 1) {
                                points = 0;
                            } else if (gameMode == 4) {
                                GameObject.boostLevels[0][0] = GameObject.boostLevels[0][1];
                            }
                        }
                    }

                    // Mode 4 ends only once slow motion after the defeat has run out. Mode 1 ends
                    // early when the top medal score is reached.
                    raceFinished = player.lap > totalLaps
                            || (gameMode == 4 && slowMotionTimer <= 0 && opponentDefeated)
                            || (gameMode == 1 && points >= medalThresholds[0]);

                    if (!raceFinished && player.cameraMode != -1
                            && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                        raceTime += elapsedMillis;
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
                            redraw = true;
                            slowMotion = false;
                        }
                    }
                    if (bannerStep >= 0) {
                        // The banner is built over three frames as bannerStep counts down: box at
                        // 2, text at 1, offset at 0. The box is drawn before the text so it does
                        // not cover it.
                        switch (bannerStep) {
                            case 0:
                                bannerOffset = 16384;
                                break;
                            case 1:
                                fonts[2].setPalette(0);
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
                        bannerStep--;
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
                        money += bonusLevels[level] - pendingBonus;
                        stats[13] += bonusLevels[level] - pendingBonus;
                        // When the pursuer is active, the full level value is paid again on top.
                        if (doubled) {
                            money += bonusLevels[level];
                            stats[13] += bonusLevels[level];
                        }
                        eventFlags |= 0x40;
                        awardBonus(level, doubled);
                        bonusCount = 0;
                        pendingBonus = 0;
                    }
                    // The record timer does not run during slow motion.
                    if (!slowMotion && recordTimer > 0 && (recordTimer -= deltaTime) <= 0) {
                        eventFlags |= 0x80;
                    }
                    // The shift binds after the multiplication, so a deltaTime of 4096 removes
                    // 200. The result never goes below 0.
                    if (shake > 0 && (shake -= 200 * deltaTime >> 12) < 0) {
                        shake = 0;
                    }

                    updateObjects(deltaTime);

                    // Engine pitch follows the speed within the current gear
                    int frameDelta = deltaTime;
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
                        // 12-bit factor of frameDelta * 5, capped at 4096. From frameDelta 820 on
                        // it jumps straight to the new value.
                        enginePitch = previousPitch
                                + (Math.min(Math.max(frameDelta * 5, 0), 4096) * ((enginePitch & 0x7ff) - previousPitch) >> 12);
                        // Adds 0 or 16, switching every 16 ticks, so the pitch wavers while
                        // speeding up or slowing down.
                        enginePitch += tick & 0x10;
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
                        break;
                    }
                    won = false;
                    if (gameMode == 5) {
                        won = finishPosition == 0;
                    } else if (gameMode == 1) {
                        won = points >= medalThresholds[2];
                    } else if (gameMode == 0) {
                        won = finishPosition <= 2;
                    } else if (gameMode == 4) {
                        won = opponentDefeated;
                    } else if (gameMode == 3) {
                        // The penalty is cleared once added, so the repeated frames add it only
                        // once.
                        raceTime = (int) (raceTime + penaltySeconds * 1000L);
                        penaltySeconds = 0L;
                        won = finishPosition < 3;
                    } else if (gameMode == 2) {
                        won = finishPosition < 3;
                    }
                    drawResultsBackground();

                    if (won && gameMode != 4) {
                        int ranckindex = finishPosition;
                        byte track = raceSelection[1];

                        // The check against 0 keeps the unlock and its 2 points from repeating on
                        // every results frame.
                        if (gameMode == 5 && missionUnlocked[missionIndex[track] + 1] == 0) {
                            missionUnlocked[missionIndex[track] + 1] = 1;
                            notifyUnlock(2, missionIndex[track] + 1);
                            unlockPoints += 2;
                        }
                        if (gameMode == 1) {
                            // medalThresholds go from best ([0]) to worst ([2]), and a lower rank
                            // index is a better medal.
                            if (points >= medalThresholds[0]) ranckindex = 0;
                            else if (points >= medalThresholds[1]) ranckindex = 1;
                            else if (points >= medalThresholds[2]) ranckindex = 2;
                        }
                        medalSprite.drawFrame(graphics, 17 + (2 - ranckindex), 320, 183, 0);
                    }

                    graphics.setColor(0);
                    for (int temp = 173; temp < 188; temp += 2) {
                        graphics.drawLine(0, temp, 640, temp);
                    }

                    if (gameMode == 4 || !won) {
                        drawText(won ? 66 : 67, 2, 320, 177, 3);
                    }

                    // The results wait until the car has stopped.
                    if (player.speed != 0) {
                        break;
                    }
                    if (gameMode != 1 && gameMode == 4 && won && tick % 4 < 2) {
                        drawNumber(money, 112, 0, 2, 320, 60, 17);
                    }

                    // The result jingle starts only on the first results frame. After that, the
                    // screen waits while the sound plays or for at least 20480 time units, and
                    // never longer than 40960.
                    if (resultTimer == 0L) {
                        Resources.playSound(won ? 5 : 6, 0, 1);
                    }
                    if ((Resources.isSoundPlaying(0) || resultTimer <= 20480L) && resultTimer <= 40960L) {
                        resultTimer += (long) deltaTime;
                        break;
                    }
                    Resources.stopSound(0);

                    // A loss outside practice skips the stored results entirely.
                    if (!won && !practice) {
                        setState(45);
                        break;
                    }
                    if (frameCounter % 16 < 8) {
                        fonts[2].setPalette(0);
                        drawText(wrapText(Resources.getString(107), 2, 620), 2, 320, 323, 17);
                    }
                    // Waits for key 15, key 6, or a tap anywhere on the 640x360 screen.
                    if (keys[15] >= 0 && keys[6] >= 0 && !isPointerIn(0, 0, 640, 360)) {
                        break;
                    }

                    // Store the best results of this race
                    if (!practice) {
                        byte track = raceSelection[1];
                        byte stage = raceSelection[2];

                        // -1 marks an empty record. The time modes keep the lowest value, mode 2
                        // keeps the highest time, and mode 1 keeps the most points.
                        if (gameMode == 0 || gameMode == 4 || gameMode == 3 || gameMode == 5) {
                            if (bestResults[track][stage] == -1 || raceTime < bestResults[track][stage])
                                bestResults[track][stage] = raceTime;
                        } else if (gameMode == 2) {
                            if (bestResults[track][stage] == -1 || raceTime > bestResults[track][stage])
                                bestResults[track][stage] = raceTime;
                        } else if (gameMode == 1) {
                            if (bestResults[track][stage] == -1 || points > bestResults[track][stage])
                                bestResults[track][stage] = points;
                        }

                        if (gameMode == 5) {
                            // Mission rewards are doubled by the shift, and the same amount is
                            // kept in records[9][1].
                            money += GameData.rewards[raceSelection[3]] << 1;
                            records[9][1] = GameData.rewards[raceSelection[3]] << 1;
                        } else if (gameMode == 1) {
                            if (points >= medalThresholds[0]) finishPosition = 0;
                            else if (points >= medalThresholds[1]) finishPosition = 1;
                            else if (points >= medalThresholds[2]) finishPosition = 2;
                        }

                        stats[16] = money;

                        // The first result on a track and stage earns 2 unlock points. Later
                        // results can only improve the medal, where a lower value is better.
                        if (bestMedals[track][stage] == -1) {
                            unlockPoints += 2;
                            bestMedals[track][stage] = (byte) finishPosition;
                        } else if (bestMedals[track][stage] > (byte) finishPosition) {
                            bestMedals[track][stage] = (byte) finishPosition;
                        }

                        // Keeps the score within eight digits.
                        if (score > 99999999) {
                            score = 99999999;
                        }
                    }

                    setState(41);
                } catch (Exception e) {
                }
                return;
            }
            case 51:
                graphics.setColor(0);
                setClipRegion(0, 0, 640, 360);
                graphics.fillRect(0, 0, 640, 360);
                if ((fadeTimer -= deltaTime) < 0) {
                    player.placeOnTrack(player.lap, player.segment, player.lane, 0);
                    // Move forward until the segment is drivable
                    while ((segmentFlags[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }

                    startOffset = player.offset;
                    player.airborne = false;
                    player.braking = false;
                    player.airTime = 0;

                    GameObject.nitroTime = 0;
                    GameObject.targetIndex = -1;
                    GameObject.resetEffects();

                    if (gameMode != 2 && gameMode != 3 && partner.active) {
                        partner.placeOnTrack(player.lap, player.segment, player.lane, 9216);
                        partner.speed = 0;
                        partner.offset = 0;
                        partner.drift = 0;
                        partner.reset();
                    }

                    // Extra mission time is only granted before lap 2.
                    if (gameMode == 5 && player.lap < 2) {
                        missionTime += 30;
                        showMessage(15);
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        opponent.active = false;
                    }

                    cameraZoom = 16384;

                    clearKeys();
                    setState(nextState);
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
    private static void applySoundVolume() {
        if (soundEnabled) {
            switch (soundLevel) {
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
    private static void shearImage(Image changeImg, int[] arrayRGB,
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
            while (position_x < width) {
                arrayRGB[y_offset + sub_total + position_x] = arrayRGB[y_offset + position_x];
                arrayRGB[y_offset + position_x] = 0;
                position_x++;
            }
            position_y--;
        }
    }

    private static void updateLanguageMenu() {
        try {
            int sss = 0;

            beginLanguageScreen();

            setClipRegion(0, 0, 640, 360);
            graphics.setColor(14607345);
            fillArea(0, 0, 640, 360);

            // Touches set a pressed look on press and act only on release inside the same area.
            if (isPointerIn(150, 133, 340, 94)) centerPressed = true;
            if (centerPressed) fonts[1].setPalette(0);
            else fonts[1].setPalette(1);

            for (int count = 0; count < 5; count++) {
                sprites[50].drawFrame(graphics, languageFrame, 320, 180, 3);
                drawText(StringTable.languageNames[language], 1, 320, 180, 3);
            }

            restoreGraphics();
            redraw = false;
            languageConfirmed = false;

            if (storeLanguage) savedLanguage = language;
            drawMenuFrame();

            fonts[1].setPalette(1);
            drawText(wrapText(Resources.getEntry(5), 1, 640), 1, 320, 116, 17);
            if (callerState != 2)
                drawText(1, 1, 637, 357, 40);

            if (isPointerIn(3, 133, 94, 94))
                leftArrowPressed = true;

            if (isPointerIn(543, 133, 94, 94))
                rightArrowPressed = true;

            if (leftArrowPressed)
                drawPressedArrow(false, 55, 174, true);
            else
                drawArrow(false, 55, 174, true);

            if (rightArrowPressed)
                drawPressedArrow(true, 585, 174, true);
            else
                drawArrow(true, 585, 174, true);

            if (isPointerReleasedIn(3, 133, 94, 94)) {
                // Both arrows and both softkeys wrap over the five languages.
                if (--language < 0) language += 5;
                leftArrowPressed = false;
            }

            if (isPointerReleasedIn(543, 133, 94, 94)) {
                if (++language >= 5) language -= 5;
                rightArrowPressed = false;
            }

            // Tapping the center acts like the select key
            if (isPointerReleasedIn(150, 133, 340, 94)) {
                GloftASP4.instance.keyPressed(5);
                GloftASP4.instance.keyReleased(5);
                centerPressed = false;
                redraw = true;
            }

            // The softkeys reload the string pack at once, so the screen shows the new language
            // before it is confirmed.
            if (keys[11] < 0) {
                if (--language < 0)
                    language += 5;

                Resources.openPack("/3" + StringTable.languageFiles[language == -1 ? 0 : language]);
                Resources.loadEntry(2);
                redraw = true;
            }

            if (keys[12] < 0) {
                if (++language >= 5)
                    language -= 5;

                Resources.openPack("/3" + StringTable.languageFiles[language == -1 ? 0 : language]);
                Resources.loadEntry(2);
                redraw = true;
            }

            // Going back restores the language from when the screen was entered. This is not
            // offered when the caller is state 2.
            if (callerState != 2 && keys[19] < 0) {
                language = savedLanguage;
                languageConfirmed = true;
            }

            if (keys[15] < 0 || keys[18] < 0 || keys[6] < 0) {
                languageConfirmed = true;
            }

            // On confirm, the chosen language's strings are kept in languageData, and the screen
            // buffer is dropped before leaving.
            if (languageConfirmed) {
                languageCache = null;
                Resources.openPack("/3" + StringTable.languageFiles[language]);
                Resources.loadEntry(2);
                languageData = Resources.getEntry(2);
                Resources.closePack();

                bufferImage = null;
                bufferGraphics = null;
                System.gc();
                changeState(12, 14);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void checkRankUnlocks() {
        for (int i2 = 0; i2 < rankUnlocked.length; i2++) {
            // Each rank unlock fires once, when rank reaches the value in column 3, and earns 2
            // points.
            if (rankUnlocked[i2] == 0 && rank >= GameData.rankData[i2][3]) {
                rankUnlocked[i2] = 1;
                notifyUnlock(4, i2);
                unlockPoints += 2;
            }
        }
    }

    private static void checkProgressUnlocks() {
        for (int i2 = 0; i2 < progressUnlocked.length; i2++) {
            for (int j2 = 0; j2 < progressUnlocked[i2].length; j2++) {
                if (progress >= progressThresholds[i2][j2] && progressUnlocked[i2][j2] == 0) {
                    progressUnlocked[i2][j2] = 1;
                    // The group index goes in the upper 16 bits of the id. The first item of a
                    // group also reports the group itself.
                    notifyUnlock(1, (i2 << 16) + progressUnlockIds[i2][j2][0]);
                    if (j2 == 0) notifyUnlock(0, i2);
                }
            }
        }
    }

    private static void checkScoreUnlocks() {
        long total = score + bonusScore;
        for (int i = 2; i < scoreUnlocked.length; i++) {
            for (int j = 1; j < scoreUnlocked[i].length; j++) {
                // Thresholds are stored in units of 10000, so 5 means 50000. Row 0, row 1 and
                // column 0 are never checked.
                if (total >= scoreUnlockData[i][j][0] * 10000 && scoreUnlocked[i][j] == 0) {
                    scoreUnlocked[i][j] = 1;
                    notifyUnlock(3, (i << 16) + j);
                    unlockPoints++;
                }
            }
        }
    }

    private static void updateRank() {
        int previousRank = rank;
        int ix;

        // findRankIndex returns 1..30, so ix - 1 is never below 0.
        rank = findRankIndex(progress);
        rankUp = rank > previousRank;
        ix = rank < 30 ? rank : 29;
        // Bar width out of 640. With thresholds 1000 and 2000 and progress 1500, it is 320. At
        // rank 30 the last span is reused, so the value can go past 640.
        rankProgress = 640 * (progress - rankThresholds[ix - 1]) / (rankThresholds[ix] - rankThresholds[ix - 1]);

        if (rank != 30) {
            for (ix = 0; ix < rankTierLimits.length; ix++) {
                // The tier is the first limit above the rank. If no limit is above a rank under
                // 30, the previous tier is kept.
                if (rank < rankTierLimits[ix]) {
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
    private static int findRankIndex(int h) {
        int result = 30;
        for (int i2 = 1; i2 < 30; i2++) {
            if (h < rankThresholds[i2]) {
                result = i2;
                break;
            }
        }
        return result;
    }
}
