import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A takedown event (mode 1), whose place counts the many rivals still waiting, then a race of
 * mode 0: its intro and HUD draw its own place. Ten takedowns have a HUD glyph too. */
public class RaceAfterTakedownsTest {
    @Test
    public void raceAfterTakedownEventRunsThroughItsIntro() throws Exception {
        assertEquals("career hub", 22, GameHarness.toCareerHub("TD"));
        assertEquals("race", 47, GameHarness.chooseEvent(0, 1));
        assertEquals("event 1 of tier 0 is a takedown event", 1, GameHarness.get("gameMode"));
        for (int i = 0; i < 200 && GameScreen.raceTime == 0; i++) Thread.sleep(100); // the line
        GameHarness.set("takedownCount", 10);
        Thread.sleep(1000);
        // Five takedowns win the event, so the pause menu, which draws the HUD, quits to its results.
        assertEquals("the pause menu and its quit", 35, GameHarness.quitRaceByTaps());

        assertEquals(22, GameHarness.toCareerHub("TD"));
        assertEquals("through the intro (50) into the race", 47, GameHarness.chooseEvent(0, 0));
        assertEquals(0, GameHarness.get("gameMode"));
        Thread.sleep(1000);
        assertEquals("still racing", 47, GameHarness.scene());
    }
}
