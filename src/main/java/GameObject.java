import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car or item on the track. Kinds: 0 the player, 1 the rival, 2 the chaser, 3 the pursuer,
 * 4 traffic, 5 the bonus, 6 the escort. A place is (lap, segment, offset 0..1023 within the
 * segment, lateral in road units, 0 = road centre). Speeds are (m/s)*4096, times 4096 per second.
 */
final class GameObject {
    /** Nitro burn time left; above 0 while nitro burns. */
    static int nitroTime;
    /** The player's gear 1..3: the engine band runs from gearSpeeds[gear-1] to gearSpeeds[gear]. */
    static int gear = 1;
    /** The gear shown next to the speed readout. */
    static int shownGear = 1;
    static GameObject[] instances;
    static int[][] positions;
    static int[][] limits = new int[7][2];
    /** Mode 4 damage bars {taken, max}: row 0 the player, row 1 the opponent. */
    static int[][] damageBars = new int[2][2];
    static byte[][] paletteData;
    static Sprite playerSprite, partsSprite, pursuerSprite, effectSprite, overlaySprite, nitroBonusSprite;
    static int[] sharedBuffer;
    static Image sharedImage;
    static int[] sharedTable;
    static Object cache;
    static int scaleX, scaleY, hitCount, lastHitIndex, direction, flashTimer, shakeTimer, targetIndex;

    private static final Random random = new Random();
    /** Offset units moved per (m/s * 4096) per 4096 time units, as a 24-bit fraction: 43 units a metre. */
    private static final int UNITS_PER_METRE = 43;
    /** Half the length of a car along the track, in offset units. */
    private static final int HALF_LENGTH = 100;

    final int kind;
    final int type;
    boolean active, visible, crashed, airborne, braking, hasNitro, selfContained, doubleBonus;
    int lap, lastLap, currentLap, segment, currentSegment, offset, position, lateral, lane, height;
    int speed, targetSpeed, topSpeed, maxSpeed, acceleration, period;
    int[] gearSpeeds = new int[4];
    int[] speedLevels = new int[1];
    short[] specs, stats;
    int health, variant, variantCount, colourCount;
    int state, status, animState, cameraMode, inputState, steering, drift, airTime;
    int x, y, lean, checkpointsPassed, raceTime, trackPosition;
    /** Rivals still to come after this one (kind 1). */
    private int rivalsLeft;
    private int timer, contactTimer, row;
    private boolean nearMiss;

    GameObject(int kind) {
        this.kind = type = kind;
        // The player is created first at every race load, so it starts a new list.
        if (kind == 0 || instances == null) {
            instances = new GameObject[8];
        }
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == null) {
                instances[i] = this;
                break;
            }
        }
        period = 24576;
        health = 100;
    }

    /** Clears the car before its data is loaded and places it at (lap, seg, offset, lateral). */
    void reset(int lap, int seg, int offset, int lateral) {
        place(lap, seg, offset, lateral);
        speed = targetSpeed = 0;
        active = crashed = airborne = braking = false;
        state = animState = status = cameraMode = 0;
    }

    /** Resets the AI after a respawn. */
    void reset() {
        timer = contactTimer = airTime = height = 0;
        crashed = airborne = nearMiss = false;
        health = baseHealth();
        sync();
    }

    void copyFrom(GameObject o) {
        hasNitro = o.hasNitro;
        selfContained = o.selfContained;
        maxSpeed = o.maxSpeed;
        acceleration = o.acceleration;
        period = o.period;
        System.arraycopy(o.gearSpeeds, 0, gearSpeeds, 0, 4);
        speedLevels = o.speedLevels;
        if (o.stats != null) {
            stats = new short[o.stats.length];
            System.arraycopy(o.stats, 0, stats, 0, stats.length);
        }
        specs = stats;
        health = o.health;
        variantCount = o.variantCount;
        colourCount = o.colourCount;
    }

    void dispose() {
        active = visible = false;
        specs = stats = null;
    }

    // ---------------------------------------------------------------- placing and moving

    void place(int lap, int seg, int offset, int lateral) {
        this.lap = lastLap = lap;
        segment = seg;
        this.offset = offset;
        this.lateral = lateral;
        normalize();
        lastLap = this.lap;
        lane = laneOf(lateral);
        sync();
    }

    /** Respawn: the start of segment seg, in the centre of the given lane, dist units further on. */
    void placeOnTrack(int lap, int seg, int lane, int dist) {
        place(lap, seg, 0, laneCentre(lane));
        this.lane = lane;
        advance(dist);
        lastLap = this.lap;
        speed = 0;
        crashed = false;
    }

    void advance(int dist) {
        offset += dist;
        normalize();
        sync();
    }

    /** Puts this car dist units behind o, in o's lane. */
    void placeBehind(GameObject o, int dist) {
        // Nothing sets mode 5's spawn distance; without one the rival starts 3 segments back.
        if (dist <= 0) {
            dist = 3 * 1024;
        }
        place(o.lap, o.segment, o.offset - dist, o.lateral);
        speed = o.speed;
    }

    void move(int delta) {
        lastLap = lap;
        if (!active) {
            return;
        }
        if (contactTimer > 0) {
            contactTimer -= delta;
        }
        offset += (int) ((long) speed * delta * UNITS_PER_METRE >> 24);
        normalize();
        if (kind == 0 && lap != lastLap) {
            // The rolling start of modes 2 and 3 ends at the line.
            if (state == -1) {
                state = animState = 1;
            }
            if (lap > GameScreen.totalLaps) {
                GameScreen.raceCompleted = true;
            }
        }
        // Segments of type 0x8000 are gaps: fast cars jump them, slow ones fall.
        if ((GameScreen.segmentObjects[segment] & 0xf000) == 0x8000) {
            if (!airborne && speed < topOf() / 3) {
                wreck();
            } else {
                airborne = true;
                airTime += delta;
                height = airTime * (8192 - airTime) >> 14;
                if (height < 0) {
                    height = 0;
                }
            }
        } else if (airborne) {
            airborne = false;
            airTime = height = 0;
        }
        sync();
    }

    /** Signed distance along the track from o to this car; positive when this car is ahead. */
    int gapTo(GameObject o) {
        return ((lap - o.lap) * GameScreen.segmentCount + segment - o.segment) * 1024 + offset - o.offset;
    }

    int remainingRivals() {
        return rivalsLeft;
    }

    // ---------------------------------------------------------------- the player

    /** The intro, while a throttle key is held: the car revs on the grid and does not move. */
    void updateIntro(int delta) {
        sync();
        targetSpeed = gearSpeeds[1];
    }

    /**
     * Keys (and the taps that send them): LEFT/4 and RIGHT/6 steer, DOWN/8 brakes, UP/FIRE/2/5
     * fire nitro. The car accelerates by itself.
     */
    void updatePlayer(int delta) {
        sync();
        if (GameScreen.boostAmount > 0) {
            GameScreen.nitroLevel = Math.max(GameScreen.nitroLevel, GameScreen.boostAmount);
            GameScreen.boostAmount = 0;
        }
        int top = topOf();
        boolean control = state != -1 && !GameScreen.isGameOver && !GameScreen.raceFinished;
        byte[] keys = GameScreen.keyState;
        int steer = 0;
        boolean fire = false;
        braking = false;
        if (control) {
            if (keys[13] > 0 || keys[5] > 0) steer--;
            if (keys[14] > 0 || keys[7] > 0) steer++;
            braking = keys[12] > 0 || keys[9] > 0;
            // 1 is the first held frame; -1 a tap pressed and released within one frame.
            fire = tapped(keys[15]) || tapped(keys[11]) || tapped(keys[3]) || tapped(keys[6]);
        }
        // A press fires the whole gauge: a full one burns for two seconds. Another press of a key
        // releases the held one, so nitro must not need holding while steering.
        if (fire && hasNitro && nitroTime <= 0 && GameScreen.nitroLevel >= 512) {
            nitroTime = GameScreen.nitroLevel << 1;
        }
        if (nitroTime > 0) {
            nitroTime = Math.max(nitroTime - delta, 0);
            GameScreen.nitroLevel = Math.max(GameScreen.nitroLevel - (delta >> 1), 0);
            GameScreen.hudRedrawFlags |= 0x80000;
        }
        int half = halfWidth();
        int target = nitroTime > 0 ? top + (top >> 2) : top;
        if (Math.abs(lateral) > half) {
            target = top / 3;
        }
        if (!control && state != -1 || braking) {
            target = 0;
        }
        targetSpeed = target;
        accelerate(target, top, delta, nitroTime > 0 ? 6 : 3, braking || !control ? 6144 : 16384);
        gear = 1;
        while (gear < 3 && speed > gearSpeeds[gear]) {
            gear++;
        }
        shownGear = gear;
        // Steering is quicker at speed; curves push the car outwards.
        steering = lean = steer;
        long rate = (long) half * delta * (speed + (top >> 3)) / (2458L * (top + (top >> 3)));
        lateral += steer * (int) rate;
        lateral -= (int) ((long) GameScreen.segmentBends[segment] * half * delta / (85L * 4096) * (speed >> 8) / Math.max(top >> 8, 1));
        int edge = half + (half >> 1);
        lateral = Math.max(-edge, Math.min(edge, lateral));
        lane = laneOf(lateral);
        if (GameScreen.gameMode == GameScreen.MODE_TIME_TRIAL && state != -1 && !GameScreen.raceFinished) {
            GameScreen.raceTime += GameScreen.frameMillis;
        }
    }

    // ---------------------------------------------------------------- the other cars

    /** Kind 2: a slower car that shows up ahead now and then; touching it costs (events 7/12). */
    void updateChaser(int delta) {
        if (!active) {
            if ((timer -= delta) <= 0 && playerRacing()) {
                spawnAhead(7 + random.nextInt(4), GameScreen.player.topOf() * 3 / 5);
            }
            return;
        }
        drive(delta, GameScreen.player.topOf() * 3 / 5);
        leaveWhenFar(4 * 1024, 24 * 1024, 4096 * 12);
    }

    /**
     * Kind 1. Modes 0 and 1: the opponents come one at a time from ahead (rivalsLeft more wait
     * beyond this one); one that falls four segments behind is passed. Mode 4: the one opponent.
     * Mode 5: it arrives behind the player on lap 2 (state 2) and chases.
     */
    void updateRival(int delta) {
        GameObject p = GameScreen.player;
        int mode = GameScreen.gameMode;
        if (!active) {
            if ((mode == 0 || mode == 1) && rivalsLeft > 0 && (timer -= delta) <= 0 && playerRacing()) {
                spawnRival();
            }
            return;
        }
        int top = p.topOf();
        int want = top * 17 / 20;
        int gap = gapTo(p);
        if (state == 2 || mode == GameScreen.MODE_KNOCKOUT) {
            // Chasers close in from behind and can be passed again with nitro.
            want = gap < 0 ? top * 21 / 20 : top * 17 / 20;
            steerTowards(p.lateral, delta);
        } else if (gap > 6 * 1024) {
            want = top * 4 / 5;
        }
        drive(delta, want);
        if ((mode == 0 || mode == 1) && gap < -4 * 1024) {
            active = false;
            timer = 4 * 4096;
            GameScreen.applyEvent(1);
        }
    }

    /** Kind 3: comes from behind, rams the player and leaves after 30 s or when far behind. */
    void updatePursuer(int delta) {
        if (!active) {
            return;
        }
        GameObject p = GameScreen.player;
        int top = topOf() * 11 / 10;
        drive(delta, Math.min(p.speed + (top >> 3), top));
        steerTowards(p.lateral, delta);
        int gap = gapTo(p);
        // Close behind a slow player for two seconds is a bust.
        if (gap < 0 && gap > -3 * HALF_LENGTH && p.speed < p.topOf() / 5 && !GameScreen.isGameOver) {
            if ((contactTimer += 2 * delta) > 8192) {
                p.wreck();
            }
        }
        if ((timer -= delta) <= 0 || gap < -12 * 1024) {
            active = false;
        }
    }

    /** Kind 4: traffic in the lanes, driving slowly the same way. */
    void updateTraffic(int delta) {
        if (!active) {
            if ((timer -= delta) <= 0 && playerRacing()) {
                spawnAhead(6 + random.nextInt(4), GameScreen.player.topOf() * 2 / 5);
            }
            return;
        }
        // Traffic slows down behind a slower player in its lane instead of running into him.
        GameObject p = GameScreen.player;
        int gap = gapTo(p);
        if (gap < 0 && gap > -8 * HALF_LENGTH && Math.abs(lateral - p.lateral) < carWidth()) {
            speed = Math.min(speed, p.speed);
        }
        drive(delta, speed);
        leaveWhenFar(2 * 1024, 30 * 1024, 4096 + random.nextInt(8192));
    }

    /** Kind 5: floats ahead for 8 s; keeping in line with it for half a second collects nitro. */
    void updateBonus(int delta) {
        visible = active;
        if (!active) {
            return;
        }
        GameObject p = GameScreen.player;
        place(p.lap, p.segment, p.offset + 2048, lateral);
        if (Math.abs(p.lateral - lateral) < halfWidth() / 3) {
            if ((contactTimer += delta) >= 2048) {
                GameScreen.nitroLevel = Math.min(GameScreen.nitroLevel + 1365, 4096);
                GameScreen.applyEvent(4);
                active = visible = false;
            }
        }
        if ((timer -= delta) <= 0) {
            active = visible = false;
        }
    }

    /** Kind 6: rides beside the pursuer while it is out; it moves itself. */
    void updateEscort(int delta) {
        GameObject q = GameScreen.pursuer;
        active = q != null && q.active;
        if (active) {
            int side = q.lateral > 0 ? -1 : 1;
            place(q.lap, q.segment, q.offset - 600, q.lateral + side * halfWidth() / 2);
            speed = q.speed;
        }
    }

    // ---------------------------------------------------------------- collisions

    /**
     * The player: the walls at 1.5 road half-widths; a hard hit is a crash. Rival and pursuer:
     * they change lane when traffic is just ahead.
     */
    void checkCollisions() {
        crashed = false;
        if (!active) {
            return;
        }
        int half = halfWidth();
        if (kind == 0) {
            int edge = half + (half >> 1);
            if (Math.abs(lateral) >= edge && speed > topOf() / 4) {
                lateral = lateral > 0 ? edge - 8 : 8 - edge;
                crashed = speed > topOf() * 3 / 4;
                speed = speed * 3 / 4;
                hitCount++;
                GameScreen.startScreenShake(2048, 6, 3, crashed ? 2 : 1);
                if (crashed) {
                    damage(this, 10);
                }
            }
            return;
        }
        GameObject[] traffic = GameScreen.trafficCars;
        for (int i = 0; i < traffic.length; i++) {
            GameObject t = traffic[i];
            int gap = t.gapTo(this);
            if (t.active && gap > 0 && gap < 2048 && Math.abs(t.lateral - lateral) < carWidth()) {
                lane = (t.lane + 1 + random.nextInt(Math.max(lanes() - 1, 1))) % lanes();
                if (gap < 3 * HALF_LENGTH) {
                    speed = Math.min(speed, t.speed);
                }
            }
        }
    }

    /**
     * This car against the player: a rear or side contact pushes the two apart, costs speed and
     * health, and scores through onContact; health at 0 is a takedown. Traffic passed closely at
     * speed is a near miss (events 0 and 3).
     */
    void resolveCollision() {
        GameObject p = GameScreen.player;
        if (!active || p == null || GameScreen.isGameOver) {
            return;
        }
        int gap = gapTo(p);
        int dx = lateral - p.lateral;
        int w = carWidth();
        int top = p.topOf();
        if (Math.abs(gap) >= 2 * HALF_LENGTH || Math.abs(dx) >= w) {
            if (kind == 4 && !nearMiss && gap < 0 && gap > -4 * HALF_LENGTH && Math.abs(dx) < 2 * w && p.speed > top / 2) {
                nearMiss = true;
                GameScreen.applyEvent(p.speed > 227555 ? 3 : 0);
            }
            return;
        }
        if (contactTimer > 0) {
            return;
        }
        contactTimer = 1024;
        int impact = Math.abs(p.speed - speed) >> 12;
        int dir;
        if (Math.abs(gap) * w > Math.abs(dx) * 2 * HALF_LENGTH) {
            // Rear contact: the faster car pushes the slower one and both end at a common speed.
            int mid = (p.speed + speed) >> 1;
            if (gap > 0) {
                dir = 1;
                p.speed = mid - (impact << 10);
                speed = mid + (impact << 10);
                offset += 2 * HALF_LENGTH - gap;
                damage(this, 10 + impact);
            } else {
                dir = 2;
                p.speed = mid + (impact << 10);
                speed = mid - (impact << 10);
                offset -= 2 * HALF_LENGTH + gap;
                damage(p, 5 + impact / 2);
            }
            normalize();
        } else {
            // Side contact: whoever steered into the other does the damage.
            dir = 3;
            int push = (w - Math.abs(dx)) >> 1;
            int side = dx > 0 ? 1 : -1;
            lateral += side * push;
            p.lateral -= side * push;
            if (p.steering == side) {
                damage(this, 20 + (p.speed >> 14));
            } else {
                damage(p, 10);
            }
        }
        p.speed = Math.max(p.speed, 0);
        speed = Math.max(speed, 0);
        if (kind == 4) {
            // Traffic hit head-on is a crash for the player.
            p.speed = p.speed * 2 / 3;
            damage(p, 5 + impact / 4);
            GameScreen.applyEvent(2);
        }
        GameScreen.onContact(this, dir);
        GameScreen.startScreenShake(2048, 4, 2, 1);
        if (kind != 4 && health <= 0) {
            GameScreen.onContact(this, 0);
            GameScreen.startScreenShake(4096, 8, 4, 3);
            wreck();
        }
        sync();
    }

    // ---------------------------------------------------------------- drawing

    /** Keeps the projected row for drawAtRow(). */
    boolean isVisibleIn(int row) {
        this.row = row;
        return active && GameScreen.sliceScreenWidth[row] != 0;
    }

    /** Draws the car where its row's projection puts it; the row's clip is already set. */
    void drawAtRow() {
        int r = row;
        int scale = GameScreen.sliceScale[r];
        if (scale == 0) {
            return;
        }
        int wy = GameScreen.sliceDepths[r] + (GameScreen.sliceDirY[r] * offset >> 12);
        if (wy < 500) {
            return;
        }
        // The focal length from the row's own scale, then the scale at this car's depth.
        int focal = scale * Math.max(GameScreen.sliceDepths[r], 500) >> 12;
        int s = (focal << 12) / wy;
        int wx = GameScreen.sliceX[r] + (GameScreen.sliceDirX[r] * offset >> 12) + lateral;
        int wz = GameScreen.slicePosZ[r] + (GameScreen.sliceDirZ[r] * offset >> 12) + height;
        int sx = 320 + (wx * s >> 12);
        int sy = GameScreen.anchorY - (wz * s >> 12);
        int size = Math.min(4096, (840 + GameScreen.fullSizeDepthOffset << 12) / wy);
        Graphics g = GameScreen.graphics;
        switch (kind) {
            case 0:
                x = sx - 320;
                y = sy - 300;
                if (playerSprite != null) {
                    int n = playerSprite.getFrameCount(0);
                    playerSprite.drawFrame(g, playerSprite.getFrame(0, n > 2 ? lean + 1 : 0), sx, sy, 0);
                    if (!selfContained && partsSprite != null && stats != null) {
                        partsSprite.drawFrame(g, partsSprite.getFrame(stats[10], 0), sx, sy, 0);
                    }
                }
                if (nitroTime > 0 && effectSprite != null) {
                    effectSprite.drawFrame(g, 0, sx, sy, 0);
                }
                break;
            case 1:
                GameScreen.drawSprite(1, size, sx, sy, 0);
                break;
            case 2:
                GameScreen.drawSprite(lateral < GameScreen.player.lateral ? 2 : 3, size, sx, sy, 0);
                break;
            case 3:
                if (pursuerSprite != null) {
                    pursuerSprite.drawFrame(g, 0, sx, sy, 0);
                }
                break;
            case 4:
                GameScreen.drawSprite(5, size, sx, sy, 0);
                break;
            case 6:
                GameScreen.drawSprite(4, size, sx, sy, 0);
                break;
        }
    }

    /** Kind 5, drawn at row 2 of the road view. */
    void render() {
        int scale = GameScreen.sliceScale[2];
        if (!active || scale == 0 || nitroBonusSprite == null) {
            return;
        }
        int sx = 320 + ((GameScreen.sliceX[2] + lateral) * scale >> 12);
        int sy = GameScreen.anchorY - ((GameScreen.slicePosZ[2] + 600) * scale >> 12);
        nitroBonusSprite.drawFrame(GameScreen.graphics, 0, sx, sy, 0);
    }

    /** Reveals frame of s from the right while progress runs from 0 to total - 2048. */
    static void drawWipe(Sprite s, int frame, int x, int y, int progress, int total) {
        Graphics g = GameScreen.graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int w = 640 * Math.min(progress, total - 2048) / (total - 2048);
        g.clipRect(640 - w, 0, w, 360);
        s.drawFrame(g, frame, x, y, 0);
        g.setClip(cx, cy, cw, ch);
    }

    // ---------------------------------------------------------------- the whole field

    static void spawnPursuer() {
        GameObject q = GameScreen.pursuer, p = GameScreen.player;
        if (q == null || q.active) {
            return;
        }
        q.placeBehind(p, 5 * 1024);
        q.reset();
        q.active = true;
        q.timer = 30 * 4096;
        GameScreen.activateHeat();
        q.sync();
    }

    static void spawnBonus() {
        GameObject b = GameScreen.nitroBonus;
        if (b == null || b.active) {
            return;
        }
        b.reset();
        b.lateral = laneCentre(random.nextInt(lanes()));
        b.active = b.visible = true;
        b.timer = 8 * 4096;
    }

    /** Brings the rival (kind 1) in a few segments ahead of the player. */
    static void spawnRival() {
        GameObject r = GameScreen.rival, p = GameScreen.player;
        if (r == null || r.active) {
            return;
        }
        r.spawnAhead(4, p.speed * 9 / 10);
        if (r.rivalsLeft > 0 && (GameScreen.gameMode == 0 || GameScreen.gameMode == 1)) {
            r.rivalsLeft--;
        }
        r.state = r.animState = 0;
        r.sync();
    }

    /**
     * At the race start (the player on lap 0) everything is set up for the mode; later (a bust)
     * only the damage, the effects and the pursuit are cleared.
     */
    static void resetAll() {
        GameObject p = GameScreen.player;
        boolean start = p == null || p.lap == 0;
        nitroTime = 0;
        gear = shownGear = 1;
        damageBars = new int[][] {{0, 100}, {0, 100}};
        resetEffects();
        for (int i = 0; instances != null && i < instances.length; i++) {
            GameObject o = instances[i];
            if (o != null) {
                o.health = o.baseHealth();
                o.crashed = o.airborne = false;
                o.contactTimer = o.height = o.airTime = 0;
                if (o.kind == 3 || o.kind == 6 || o.kind == 5) {
                    o.active = o.visible = false;
                }
                if (start && o.kind != 0) {
                    o.timer = 4096 + random.nextInt(8192);
                }
            }
        }
        if (!start) {
            return;
        }
        GameScreen.isGameOver = GameScreen.raceStarted = false;
        GameScreen.nitroLevel = 0;
        GameObject r = GameScreen.rival;
        if (r != null) {
            int mode = GameScreen.gameMode;
            r.rivalsLeft = mode == 0 ? 5 : mode == 1 ? 99 : mode == GameScreen.MODE_STAKE_RACE ? 1 : 0;
            r.variant = GameScreen.settings[2] & 1;
            if (mode == GameScreen.MODE_KNOCKOUT) {
                r.place(1, 2, 0, laneCentre(0));
                r.active = true;
            }
        }
    }

    static void resetEffects() {
        flashTimer = shakeTimer = hitCount = 0;
        lastHitIndex = -1;
    }

    /**
     * The intro: nothing moves; the states written by the intro are taken over. Modes 2 and 3
     * skip resetAll, so a retry restores the health and ends a bust here.
     */
    static void tickAll(int delta) {
        GameScreen.isGameOver = GameScreen.raceStarted = false;
        // Nothing else sets the rate at which events fill the nitro gauge: full rate with nitro.
        GameScreen.nitroGainRate = GameScreen.player.hasNitro ? 4096 : 0;
        for (int i = 0; instances != null && i < instances.length; i++) {
            GameObject o = instances[i];
            if (o != null) {
                o.sync();
                o.health = o.baseHealth();
            }
        }
    }

    static void playSound(int id, int volume, boolean loop, int priority) {
        try {
            Resources.playSound(id, 1, loop ? 0 : 1);
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Copies the state and position into the fields GameScreen reads them from. */
    private void sync() {
        if (animState != status) {
            state = animState;
        }
        status = cameraMode = animState = state;
        position = offset;
        currentSegment = segment;
        currentLap = lap;
        if (kind == 3) {
            doubleBonus = active;
        }
    }

    /** Wraps offset into 0..1023, moving segment and lap along. */
    private void normalize() {
        int n = GameScreen.segmentCount;
        while (offset < 0) {
            offset += 1024;
            if (--segment < 0) {
                segment += n;
                lap--;
            }
        }
        while (offset >= 1024) {
            offset -= 1024;
            if (++segment >= n) {
                segment = 0;
                lap++;
            }
        }
    }

    private static boolean tapped(byte key) {
        return key == 1 || key == -1;
    }

    private int topOf() {
        return state == -1 && kind == 0 ? topSpeed : gearSpeeds[3] > 0 ? gearSpeeds[3] : GameScreen.player.gearSpeeds[3];
    }

    private void accelerate(int target, int top, int delta, int rate, int brakeTime) {
        if (speed < target) {
            speed += (int) ((long) (target - speed + (top >> 3)) * delta * rate / Math.max(period, 1));
            speed = Math.min(speed, target);
        } else if (speed > target) {
            speed = Math.max(speed - (int) ((long) top * delta / brakeTime), target);
        }
    }

    /** AI driving: towards the wanted speed, in the centre of its lane. */
    private void drive(int delta, int want) {
        accelerate(want, Math.max(want, 1), delta, 3, 16384);
        steerTowards(laneCentre(lane), delta);
    }

    private void steerTowards(int target, int delta) {
        int step = halfWidth() * delta >> 12;
        lateral += Math.max(-step, Math.min(step, target - lateral));
    }

    private void spawnAhead(int segments, int speed) {
        GameObject p = GameScreen.player;
        lane = random.nextInt(lanes());
        place(p.lap, p.segment, p.offset + segments * 1024, laneCentre(lane));
        reset();
        this.speed = speed;
        active = true;
        nearMiss = false;
    }

    private void leaveWhenFar(int behind, int ahead, int wait) {
        int gap = gapTo(GameScreen.player);
        if (gap < -behind || gap > ahead) {
            active = false;
            timer = wait;
        }
    }

    private boolean playerRacing() {
        GameObject p = GameScreen.player;
        return p != null && p.state != -1 && p.lap >= 1 && p.lap <= GameScreen.totalLaps && !GameScreen.isGameOver;
    }

    private void wreck() {
        if (kind != 0) {
            active = false;
            timer = 4 * 4096;
            if (kind == 1 && GameScreen.gameMode == GameScreen.MODE_STAKE_RACE) {
                rivalsLeft = 0;
            }
            return;
        }
        if (GameScreen.gameMode == GameScreen.MODE_KNOCKOUT) {
            damageBars[0][0] = damageBars[0][1];
            return;
        }
        // The bust sequence (scene 48) keeps the lap reached.
        int lapReached = lap;
        GameScreen.startWreckSequence();
        lap = lastLap = currentLap = lapReached;
    }

    private void damage(GameObject o, int amount) {
        if (GameScreen.gameMode == GameScreen.MODE_KNOCKOUT && (o.kind == 0 || o.kind == 1)) {
            damageBars[o.kind][0] = Math.min(damageBars[o.kind][0] + amount, damageBars[o.kind][1]);
            return;
        }
        o.health -= amount;
        if (o.kind == 0 && o.health <= 0) {
            o.health = 0;
            o.wreck();
        }
    }

    private int baseHealth() {
        return stats != null && stats[2] > 0 ? stats[2] : stats != null && stats[6] > 0 ? stats[6] : 100;
    }

    private static int halfWidth() {
        return Math.max(GameScreen.roadHalfWidth, 64);
    }

    private static int lanes() {
        return Math.max(GameScreen.laneCount, 1);
    }

    private static int laneCentre(int lane) {
        return GameScreen.firstLaneCenter + Math.min(Math.max(lane, 0), lanes() - 1) * GameScreen.laneWidth;
    }

    private static int laneOf(int lateral) {
        int w = Math.max(GameScreen.laneWidth, 1);
        return Math.min(Math.max((lateral - GameScreen.firstLaneCenter + w / 2) / w, 0), lanes() - 1);
    }

    private static int carWidth() {
        return Math.max(GameScreen.laneWidth * 2 / 3, 2 * limits[0][0]);
    }
}
