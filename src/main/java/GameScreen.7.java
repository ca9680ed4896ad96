import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static Graphics graphics;
    static boolean rankChanged;
    static byte[] settings;
    static int gameMode;
    private static int[] rankThresholds;
    static boolean raceFinished;
    static int progress;
    static int auxCounter;
    static int eventFlags;
    private static int lastRank;
    static Sprite[] sprites;
    static int spriteIndex;
    static Sprite activeEffect;
    private static boolean shakeDisabled;
    static int viewOffsetX;
    static int viewDistance;
    private static int curveShift;
    private static int smoothedPitch;
    private static int viewSegment;
    static int segmentPos;
    private static int viewHeight;
    static int horizonShift;
    private static int smoothedLateral;
    static int trackX;
    static int trackY;
    static int horizonY;
    private static int farScrollX;
    private static int farBaseY;
    private static int farY;
    private static int nearScrollX;
    private static int nearBaseY;
    private static int nearY;
    private static int farParallax;
    private static int nearParallax;
    private static int horizonOffset;
    static int trackLength;
    static int[] curves;
    static int[] heights;
    static boolean defaultBoost;
    static GameObject player;
    static GameObject chaser;
    static boolean boostAvailable;
    static GameObject pursuer;
    static GameObject bonusItem;
    static GameObject rival;
    static GameObject escort;
    static GameObject[] traffic;
    static int rank;
    static int elapsedTime;
    static long bonusSeconds;
    static boolean paused;
    private static int spawnOffset;
    static int lapLimit;
    static boolean longCurveAhead;
    private static int lastProgress;
    private static int pursuerTimer;
    private static int bonusTimer;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeSign;
    private static int shakeStrength;

    /**
     * Advances one frame by delta. Order matters: moves come before collisions, and collisions
     * before rank, so rank reads this frame's positions. Modes 2 and 3 skip the chaser, rival,
     * pursuer and escort entirely.
     */
    private static void updateRace(int delta) {
        longCurveAhead = false;
        if (curves[player.segment] != 0) {
            int found = 0;
            // a long curve lies ahead when the next 8 segments all bend the same way
            for (int i3 = 1; i3 <= 8; i3++) {
                // The modulo wraps the look-ahead past the track end, so trackLength must be above
                // zero.
                int next = curves[(player.segment + i3) % trackLength];
                // A product of zero or less means a straight or opposite bend, which ends the run.
                if (curves[player.segment] * next <= 0) {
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
        if (gameMode != 2 && gameMode != 3) {
            chaser.updateChaser(delta);
            chaser.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            rival.updateRival(delta);
            rival.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            pursuer.updatePursuer(delta);
            pursuer.move(delta);
        }
        bonusItem.updateBonus(delta);
        for (int i = 0; i < traffic.length; i++) {
            traffic[i].updateTraffic(delta);
        }
        player.checkCollisions();
        // Other cars are resolved against the player only while the player has not crashed this
        // frame.
        if (!player.crashed) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i].active) {
                    traffic[i].resolveCollision();
                }
            }
            if (gameMode != 2 && gameMode != 3 && rival.active) {
                rival.checkCollisions();
                rival.resolveCollision();
            }
            if (gameMode != 2 && gameMode != 3 && chaser.active) {
                chaser.resolveCollision();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            escort.updateEscort(delta);
        }
        if (gameMode != 2 && gameMode != 3 && !player.crashed && pursuer.active) {
            pursuer.checkCollisions();
            pursuer.resolveCollision();
        }
        if (!raceFinished) {
            if (gameMode == 5) {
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
            } else if (gameMode == 2) {
                // Rank counts down from 3 as elapsedTime passes rankThresholds[0], then [1], then
                // [2]; the rank > 0 guard keeps the index within 0..2.
                if (rank > 0 && elapsedTime >= rankThresholds[3 - rank]) {
                    rank--;
                    if (lastRank != rank) {
                        rankChanged = true;
                    }
                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else if (gameMode == 3) {
                // bonusSeconds is in seconds and is added as milliseconds. Rank is the first index
                // whose threshold is at least the total. A total equal to rankThresholds[2] fails
                // the strict test and gives rank 3.
                if (elapsedTime + bonusSeconds * 1000L < rankThresholds[2]) {
                    for (int i = 0; i < 3; i++) {
                        int threshold = rankThresholds[i + 0];
                        if (elapsedTime + bonusSeconds * 1000L <= threshold) {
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
                rank = rival.position;
                if (rival.active && rival.gapTo(player) > -100) {
                    rank++;
                }
            }
        }
        // lastRank is updated in every mode, so a change is seen once; only modes other than 1, 2
        // and 3 raise flag 0x10.
        if (lastRank != rank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                eventFlags |= 0x10;
            }
            lastRank = rank;
        }
        horizonY = 272 + (horizonOffset >> 1);
        horizonShift = 0;
        // This is exponential smoothing in 12-bit fixed point. delta 100 gives a weight of
        // 500/4096, about 12% of the gap; delta 820 or more is clamped to 4096 and snaps fully.
        smoothedLateral += Math.min(Math.max(delta * 5, 0), 4096) * (player.lateral - smoothedLateral) >> 12;
        viewSegment = player.segment;
        // Trig.sin[512 - x & 0x7ff] is the cosine of x in a 2048-step table
        if ((segmentPos = player.offset - (840 + viewDistance)) < 0) {
            segmentPos += 1024;
            if (--viewSegment < 0) {
                viewSegment += trackLength;
            }
            curveShift = -(curves[player.segment] * player.offset) >> 10;
            viewHeight = (viewHeight = (viewHeight = player.height) - (Trig.sin[512 - curveShift & 0x7ff] << 10 >> 12))
                    - (Trig.sin[512 - (curveShift + curves[player.segment]) & 0x7ff] * player.offset >> 12);
        } else {
            curveShift = curves[player.segment] * (1024 - player.offset) >> 10;
            viewHeight = player.height - (Trig.sin[512 - curveShift & 0x7ff] * player.offset >> 12);
        }
        viewHeight = viewHeight;
        // Same smoothing at rate 3; it snaps fully at delta 1366 or more.
        smoothedPitch += Math.min(Math.max(delta * 3, 0), 4096) * (heights[viewSegment] - smoothedPitch) >> 12;
        int roadX = trackX + (curves[player.segment] * player.offset >> 10);
        // The masked value lies in 0..2047 and maps to 0..639, so scrolling wraps; 1024 gives 320.
        farScrollX = 640 * ((roadX << 7) / farParallax & 0x7ff) >> 11;
        nearScrollX = 640 * ((roadX << 7) / nearParallax & 0x7ff) >> 11;
        int roadY = trackY + (heights[player.segment] * player.offset >> 10);
        int farPitch = ((Trig.sin[512 - smoothedPitch & 0x7ff] << 13) / farParallax >> 12) + horizonOffset;
        int nearPitch = ((Trig.sin[512 - smoothedPitch & 0x7ff] << 13) / nearParallax >> 12) + horizonOffset;
        farY = farBaseY + (roadY << 2) / farParallax + farPitch;
        nearY = nearBaseY + (roadY << 2) / nearParallax + nearPitch;
        int elapsed = delta;
        if (!shakeDisabled && !paused && shakeTimer > 0) {
            // shake fades out over its duration and flips direction every frame
            int amplitude = (shakeTimer * shakeStrength << 12) / shakeDuration;
            setShakeOffset((shakeX * amplitude >> 12) * shakeSign, (shakeY * amplitude >> 12) * shakeSign);
            shakeSign = -shakeSign;
            // Clearing the offset at the end leaves no residual shake.
            if ((shakeTimer -= elapsed) <= 0) {
                setShakeOffset(0, 0);
            }
        }
        int step = delta;
        if (gameMode == 5) {
            byte level = settings[3];
            if (!pursuer.active && (pursuerTimer += step) >= 20480) {
                GameObject.spawnPursuer();
                pursuerTimer = 0;
            }
            // A higher settings[3] speeds the bonus timer up; level 3 reaches 40960 four times
            // sooner than level 0.
            if (!bonusItem.active && (bonusTimer += step * (level + 1)) >= 40960) {
                GameObject.spawnBonus();
                bonusTimer = 0;
            }
            if (player.lap >= 2 && !rival.active) {
                boostAvailable = defaultBoost;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // When progress moves backward, syncing lastProgress means no threshold crossing fires
            // this frame. Spawns at 228 and 414 fire once per upward crossing.
            if (lastProgress > progress) {
                lastProgress = progress;
            }
            if (progress >= 228 && lastProgress < 228) {
                GameObject.spawnPursuer();
            }
            if (progress >= 414 && lastProgress < 414) {
                GameObject.spawnRival();
            }
            if (progress >= 504) {
                if (bonusTimer >= 20480) {
                    // On the last lap, no bonus spawns within the final 20 segments.
                    if (player.lap < lapLimit || player.segment <= trackLength - 20) {
                        GameObject.spawnBonus();
                        bonusTimer = 0;
                    }
                } else {
                    bonusTimer += step;
                }
            }
            if (progress >= 600 && gameMode != 2 && gameMode != 3) {
                // The timer is held at 0 while the pursuer is active, so 40960 counts from when it
                // leaves.
                if (pursuer.active) {
                    pursuerTimer = 0;
                } else if (pursuerTimer >= 40960) {
                    GameObject.spawnPursuer();
                    pursuerTimer = 0;
                } else {
                    pursuerTimer += step;
                }
            }
            lastProgress = progress;
        }
        if (gameMode == 5) {
            // Comparing against lastLap makes this run only on the frame lap 2 begins.
            if (player.lap == 2 && player.lap != player.lastLap) {
                rival.active = true;
                rival.placeBehind(player, spawnOffset << 10);
                rival.state = 2;
                rival.lane = player.lane;
                boostAvailable = false;
            }
            // This fires on every frame the player spends on a segment that is a multiple of 50.
            if (!rival.active && rival.remainingRivals() > 0 && player.segment % 50 == 0) {
                playEffect(15);
            }
        }
    }
}
