import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career race as a player taps through it: the name typed on the letter grid, a time-trial
 * event (mode 2) whose wreck is followed by a respawn, the pause menu's quit, and the next race's
 * clock and thresholds starting afresh. */
public class CareerRaceTest {
    static final int DOWN = -2, FIRE = -5;

    @Test
    public void nameByTapsWreckRespawnsAndPauseQuits() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.unlockAll();
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        assertEquals("name entry", 21, GameHarness.waitFor(21, 10));
        GameHarness.tap(61, 82);   // "A", row 0 column 0
        GameHarness.tap(283, 304); // "OK", row 3 column 3
        assertEquals("career hub", 22, GameHarness.waitFor(22, 10));
        assertEquals("A", GameHarness.get("driverName"));

        startTimeTrial();

        for (int i = 0; i < 200 && GameScreen.raceTime == 0; i++) Thread.sleep(100); // the line
        int[] thresholds = ((int[]) GameHarness.get("eventThresholds")).clone();
        GameScreen.startWreckSequence(); // what a wreck calls
        assertEquals("failure sequence", 48, GameHarness.waitFor(48, 5));
        assertEquals("racing again after the respawn (51)", 47, GameHarness.waitFor(47, 15));

        assertEquals("main menu by the pause menu's quit", 16, GameHarness.quitRaceByTaps());

        // The next race's clock starts from zero.
        int lastTime = GameScreen.raceTime;
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        assertEquals(22, GameHarness.waitFor(22, 10));
        startTimeTrial();
        assertTrue("race time " + GameScreen.raceTime + " after " + lastTime, GameScreen.raceTime < lastTime);

        // The table shown before the line takes 20000 off this race's thresholds too.
        for (int i = 0; i < 200 && GameScreen.raceTime == 0; i++) Thread.sleep(100);
        assertArrayEquals(thresholds, (int[]) GameHarness.get("eventThresholds"));
    }

    /** From the hub: tier 0, event 2. */
    static void startTimeTrial() throws Exception {
        assertEquals("race", 47, GameHarness.chooseEvent(0, 2));
        assertEquals("event 2 of tier 0 is a time trial", 2, GameHarness.get("gameMode"));
        assertEquals("ranked last until its time passes the first threshold", 3, GameHarness.get("rank"));
    }
}
