/*
 * Tests the race objects without any drawing, by setting GameScreen's static race state directly.
 * Before each test a flat 20-segment track with no bends or pitches, three lanes and two laps is
 * set up, every car slot is filled by car(), and the player is placed on the last segment before
 * GameObject.resetAll runs. Each test frame calls updatePlayer and then move with 100 time units,
 * the same order in every loop. The tests read the results back from the player's lap and speed,
 * the rival's count and the shared score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The race objects on a flat 20-segment track, without the screen. */
public class GameObjectTest {
    /**
     * The player starts on segment N - 1, the last one, so the line is crossed within a few
     * frames.
     */
    static final int N = 20;

    @Before
    public void setUpRace() {
        // All of these fields are static and shared by every test, so each one is rebuilt here to
        // keep one test's race from leaking into the next.
        GameScreen.segmentCount = N;
        GameScreen.segmentBends = new int[N];
        GameScreen.segmentPitches = new int[N];
        GameScreen.segmentObjects = new short[N];
        GameScreen.roadHalfWidth = 256;
        GameScreen.laneCount = 3;
        GameScreen.laneWidth = 170;
        GameScreen.firstLaneCenter = -170;
        GameScreen.keyState = new byte[20];
        GameScreen.totalLaps = 2;
        GameScreen.gameMode = 0;
        GameScreen.settings = new byte[6];
        GameScreen.raceFinished = false;
        GameScreen.raceCompleted = false;
        GameScreen.nitroLevel = 0;
        GameScreen.nitroGainRate = 4096;
        GameScreen.raceTotals = new int[22];
        GameScreen.player = car(0);
        GameScreen.trafficCars = new GameObject[] {car(4), car(4)};
        GameScreen.chaserCar = car(2);
        GameScreen.rival = car(1);
        GameScreen.rival.copyFrom(GameScreen.player);
        GameScreen.pursuer = car(3);
        GameScreen.nitroBonus = car(5);
        GameScreen.escortCar = car(6);
        GameObject p = GameScreen.player;
        p.place(0, N - 1, 1023, 0);
        p.active = true;
        p.state = 0;
        GameObject.resetAll();
        // Set after resetAll, in the same order as the retry in lostRaceRetry, so the player
        // starts past the intro.
        p.animState = 1; // the end of the intro
    }

    /**
     * Every kind gets the same made-up car, whose stats and specs are one shared array of twelve
     * shorts.
     */
    static GameObject car(int kind) {
        GameObject o = new GameObject(kind);
        o.stats = o.specs = new short[12];
        o.stats[2] = 100;
        o.hasNitro = true;
        int[] kmh = {60, 120, 180, 240};
        for (int i = 0; i < 4; i++) {
            // Converts km/h to m/s in 12-bit fixed point: 60 gives (60 << 12) * 10 / 36 = 68266,
            // about 16.67 * 4096.
            o.gearSpeeds[i] = (kmh[i] << 12) * 10 / 36;
        }
        return o;
    }

    /** Drives from behind the line until the frame that crosses it. */
    static void toLine(GameObject p) {
        // The 100-frame cap ends the loop even if the car never reaches the line.
        for (int f = 0; f < 100 && p.lap == 0; f++) {
            p.updatePlayer(100);
            p.move(100);
        }
    }

    /** Drives the player only, 100 time units a frame, until the lap count passes the laps. */
    static int drive(GameObject p, int maxFrames) {
        int laps = 0;
        // Stops once the lap count passes totalLaps; maxFrames bounds a car that never gets there.
        for (int f = 0; f < maxFrames && p.lap <= GameScreen.totalLaps; f++) {
            p.updatePlayer(100);
            p.move(100);
            // Counts only the frames on which lap and lastLap differ, which are the frames that
            // cross the line, so going from lap 1 past lap 2 gives 2.
            if (p.lap != p.lastLap) {
                laps++;
            }
        }
        return laps;
    }

    @Test
    public void lapCountedAndRaceFinished() {
        GameObject p = GameScreen.player;
        assertEquals(0, p.lap);
        toLine(p);
        assertEquals("crossing the line starts lap 1", 1, p.lap);
        assertEquals(0, p.lastLap);
        // No key is pressed at this point, so any speed comes from the car alone.
        assertTrue("the car accelerates by itself", p.speed > 200);
        int laps = drive(p, 20000);
        assertEquals("laps 2 and 3 counted", 2, laps);
        assertTrue(p.lap > GameScreen.totalLaps);
        assertTrue("the finish marks a finished race for the scoreboard", GameScreen.raceCompleted);
        // After the finish the keys are ignored and the car stops, which the results wait for.
        GameScreen.raceFinished = true;
        // A key is held down so that the loop shows the car stops even with input after the
        // finish.
        GameScreen.keyState[15] = 1;
        for (int f = 0; f < 200 && p.speed > 0; f++) {
            p.updatePlayer(100);
            p.move(100);
        }
        assertEquals(0, p.speed);
    }

    @Test
    public void collisionsSlowScoreAndTakeDown() {
        GameObject p = GameScreen.player;
        // Both cars are on lap 1, segment 5, 60 units apart, with the player four times as fast.
        p.place(1, 5, 500, 0);
        p.speed = 200000;
        GameObject t = GameScreen.trafficCars[0];
        t.place(1, 5, 560, 0);
        t.active = true;
        t.speed = 50000;
        int before = p.speed;
        t.resolveCollision();
        assertTrue("hitting traffic costs speed", p.speed < before);
        assertTrue("and health", p.health < 100);
        // A rival with little health left, rammed from behind, is taken down and pays.
        GameObject r = GameScreen.rival;
        // Same segment again, but now the player is 50 units behind the rival at five times its
        // speed.
        r.place(1, 8, 500, 0);
        r.active = true;
        r.speed = 50000;
        r.health = 5;
        p.place(1, 8, 450, 0);
        p.speed = 250000;
        int score = GameScreen.score;
        r.resolveCollision();
        assertFalse("taken down", r.active);
        assertTrue("the takedown pays", GameScreen.score > score);
    }

    @Test
    public void lostRaceRetry() {
        GameObject p = GameScreen.player;
        drive(p, 20000);
        // With six cars and none passed, five rivals are still counted ahead.
        assertEquals("no rival passed: last of six", 5, GameScreen.rival.remainingRivals());
        // Retry: the level reset puts the player back behind the line and resets the field.
        GameScreen.nitroLevel = 4096;
        p.place(0, N - 1, 1023, 0);
        p.speed = 0;
        p.state = 0;
        GameObject.resetAll();
        assertEquals(0, GameScreen.nitroLevel);
        assertEquals(5, GameScreen.rival.remainingRivals());
        assertFalse(GameScreen.isGameOver);
        p.animState = 1;
        toLine(p);
        assertEquals(1, p.lap);
        assertEquals(2, drive(p, 20000));
    }
}
