import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A knockout event (mode 4) ends when the opponent's damage bar is full, and its win is counted
 * like a finish: the scoreboard (35) follows and the race's money and experience are paid. The
 * next knockout starts undecided. */
public class KnockoutTest {
    static final int FIRE = -5;

    @Test
    public void knockoutWinLeadsToScoreboard() throws Exception {
        assertEquals("career hub", 22, GameHarness.toCareerHub("KO"));
        startKnockout();
        GameHarness.set("score", 500);
        int money = (Integer) GameHarness.get("money");
        int experience = (Integer) GameHarness.get("progress");

        GameObject.damageBars[1][0] = GameObject.damageBars[1][1];
        for (int i = 0; i < 120 && GameHarness.scene() == 47; i++) GameHarness.key(FIRE);
        assertEquals("scoreboard", 35, GameHarness.waitFor(35, 20));
        assertTrue("the race's money is paid", (Integer) GameHarness.get("money") > money);
        assertTrue("and its experience", (Integer) GameHarness.get("progress") > experience);

        assertEquals("back in the hub", 22, GameHarness.toCareerHub("KO"));
        startKnockout();
        Thread.sleep(3000);
        assertEquals("the next knockout starts undecided", false, GameHarness.get("raceFinished"));
    }

    /** From the hub: tier 4, event 0. */
    static void startKnockout() throws Exception {
        assertEquals("race", 47, GameHarness.chooseEvent(4, 0));
        assertEquals("event 0 of tier 4 is a knockout", 4, GameHarness.get("gameMode"));
    }
}
